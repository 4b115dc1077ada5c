/*
 * Suspend block that toggles the countdown, checking the observed state when the coroutine runs: a
 * running countdown is paused, anything else is started.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CountdownToggleAction(
    private val ctx: Context,
    private val cdState: State<CountdownEngine.Cd>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (cdState.value.running) CountdownEngine.pause(ctx)
        else CountdownEngine.start(ctx)
        CountdownService.sync(ctx)
    }
}
