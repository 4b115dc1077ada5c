/*
 * App root: reads the chosen style from ThemeStore and the system's dark mode, picks the palette
 * and shows TomatoAppContent with it.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun TomatoApp() {
    val ctx = LocalContext.current
    val style by remember { ThemeStore.flow(ctx) }.collectAsState(StyleId.CLASSIC)
    TomatoAppContent(palette(style, isSystemInDarkTheme()))
}
