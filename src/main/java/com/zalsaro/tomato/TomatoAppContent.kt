/*
 * Root composable that just renders PomodoroScreen, passing p through unchanged.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.Composable

@Composable
internal fun TomatoAppContent(p: Pal) {
    PomodoroScreen(p)
}
