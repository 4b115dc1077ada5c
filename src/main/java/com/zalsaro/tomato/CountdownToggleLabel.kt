/*
 * Row content for the countdown toggle button, showing 暂停 while the countdown state is running and
 * 开始 otherwise; reading the state in composition keeps the label current.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class CountdownToggleLabel(
    private val p: Pal,
    private val cdState: State<CountdownEngine.Cd>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (cdState.value.running) "暂停" else "开始", color = p.sub)
    }
}
