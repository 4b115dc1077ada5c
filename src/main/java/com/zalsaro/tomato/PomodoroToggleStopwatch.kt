/*
 * Play/pause handler for the stopwatch that works inside a coroutine. There it reads the current
 * state and pauses if the stopwatch is running, otherwise it starts it.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PomodoroToggleStopwatch(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val sw: State<StopwatchEngine.Sw>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The state is read when the coroutine runs, not at the moment of the click.
            if (sw.value.running) StopwatchEngine.pause(ctx)
            else StopwatchEngine.start(ctx)
        }
    }
}
