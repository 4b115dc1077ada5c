/*
 * Click handler that launches StopwatchResetAction in the supplied scope, so the suspending reset
 * runs outside the click callback itself.
 */
package com.zalsaro.tomato

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopwatchResetClick(
    private val scope: CoroutineScope,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = StopwatchResetAction(ctx))
    }
}
