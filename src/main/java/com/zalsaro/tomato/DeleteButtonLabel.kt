/*
 * Compose row content for a delete button: one Text drawn in the palette's warn color.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeleteButtonLabel(private val pal: Pal) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) { Text("删除", color = pal.warn) }
}
