/*
 * Confirm handler for the countdown duration dialog that saves the chosen minutes and then hides
 * the dialog. It finishes with a toast showing the value.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PomodoroStartCountdown(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val cdMin: MutableState<Int>,
    private val showCdDur: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // setDuration runs in the launched coroutine, so the dialog closes and the toast appears
        // without waiting for the save to finish.
        scope.launch { CountdownEngine.setDuration(ctx, cdMin.value) }
        showCdDur.value = false
        Toast.makeText(ctx, "倒计时时长已设为 ${cdMin.value} 分钟", Toast.LENGTH_SHORT).show()
    }
}
