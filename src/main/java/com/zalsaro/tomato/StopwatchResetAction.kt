/*
 * Suspend block, run with a coroutine scope as its receiver, that resets StopwatchEngine using the
 * held context.
 */
package com.zalsaro.tomato

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class StopwatchResetAction(
    private val ctx: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        StopwatchEngine.reset(ctx)
    }
}
