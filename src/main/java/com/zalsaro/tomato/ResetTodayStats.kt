/*
 * Clears today's statistics through StatsStore in a coroutine and, without waiting, closes the
 * confirm dialog and shows a toast.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResetTodayStats(
    private val scope: CoroutineScope, private val context: Context,
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { StatsStore.resetToday(context) }
        // The toast can appear before the reset is stored.
        confirmReset.value = false; Toast.makeText(context, "今日统计已清零", Toast.LENGTH_SHORT).show()
    }
}
