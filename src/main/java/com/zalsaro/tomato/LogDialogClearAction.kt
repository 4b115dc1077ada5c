/*
 * Clear handler that wipes the stored log and shows whatever Diag.logText returns afterward. It
 * then closes the confirmation and shows a toast.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class LogDialogClearAction(
    private val ctx: Context,
    private val text: MutableState<String>,
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Diag.clear(ctx)
        // Reloading after the clear keeps the shown text in step with storage instead of assuming
        // it is empty.
        text.value = Diag.logText(ctx)
        confirmClear.value = false
        Toast.makeText(ctx, "日志已清空", Toast.LENGTH_SHORT).show()
    }
}
