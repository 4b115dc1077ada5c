/*
 * Row content for the stopwatch reset button: a fixed 归零 label in the palette's sub colour,
 * reading no state.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StopwatchResetLabel(
    private val p: Pal
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("归零", color = p.sub)
    }
}
