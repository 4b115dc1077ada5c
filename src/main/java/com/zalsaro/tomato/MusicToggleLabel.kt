/*
 * Row content for the music button, showing the pause label while the playing flag is true and the
 * play label otherwise, drawn in the palette's txt colour.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MusicToggleLabel(
    private val p: Pal,
    private val mPlayingState: State<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (mPlayingState.value) "⏸ 暂停轻音乐" else "▶ 播放轻音乐",
            color = p.txt
        )
    }
}
