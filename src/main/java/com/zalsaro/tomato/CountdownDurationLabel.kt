/*
 * Row content for the countdown duration button: a fixed 时长 label in the palette's sub colour,
 * reading no state.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CountdownDurationLabel(
    private val p: Pal
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("时长", color = p.sub)
    }
}
