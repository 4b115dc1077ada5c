/*
 * Click handler toggling music: pauses MusicService when the observed playing flag is true,
 * otherwise plays, calling the service directly without a coroutine.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.State

internal class MusicToggleClick(
    private val ctx: Context,
    private val mPlayingState: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (mPlayingState.value) MusicService.pause(ctx)
        else MusicService.play(ctx)
    }
}
