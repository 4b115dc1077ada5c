/*
 * Composable row content for the stopwatch toggle button, in the palette's sub colour.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class StopwatchToggleLabel(
    private val p: Pal,
    private val swState: State<StopwatchEngine.Sw>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading swState.value during composition makes the label recompose, switching between 暂停
        // and 开始 whenever the stopwatch's running flag changes.
        Text(if (swState.value.running) "暂停" else "开始", color = p.sub)
    }
}
