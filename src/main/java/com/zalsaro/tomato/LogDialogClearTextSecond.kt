/*
 * Row content identical to LogDialogClearTextFirst that draws the clear label in the palette's
 * warning colour.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LogDialogClearTextSecond(
    private val p: Pal,
) {
    @Composable
    fun RowScope.Content() { Text("清空", color = p.warn) }
}
