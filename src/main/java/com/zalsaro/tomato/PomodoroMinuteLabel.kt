/*
 * Row content for a minute preset that shows m with a minutes suffix in the palette's sub colour.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PomodoroMinuteLabel(
    private val m: Int,
    private val p: Pal,
) {
    @Composable
    fun RowScope.Content() { Text("${m}分", color = p.sub) }
}
