/*
 * Composable row content that draws the clear label in the palette's warning colour inside a Row.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LogDialogClearTextFirst(
    private val p: Pal,
) {
    @Composable
    fun RowScope.Content() { Text("清空", color = p.warn) }
}
