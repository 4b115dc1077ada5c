/*
 * Click handler that launches CountdownToggleAction in the given scope; the action, not the click,
 * chooses between pause and start from the current state.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CountdownToggleClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val cdState: State<CountdownEngine.Cd>
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = CountdownToggleAction(ctx, cdState))
    }
}
