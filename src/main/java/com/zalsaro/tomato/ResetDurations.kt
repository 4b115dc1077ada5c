/*
 * Restores default durations via SettingsStore.resetDurations in a coroutine, then immediately
 * closes the confirm dialog and toasts.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResetDurations(
    private val scope: CoroutineScope,
    private val context: Context,
    private val confirmResetDur: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { SettingsStore.resetDurations(context) }
        // Runs before the launched reset finishes, so the dialog closes at once.
        confirmResetDur.value = false
        Toast.makeText(context, "已恢复标准番茄钟时长", Toast.LENGTH_SHORT).show()
    }
}
