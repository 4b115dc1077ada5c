/*
 * Copy handler that passes the current log text to Diag.copy and then shows a short toast.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class LogDialogCopyAction(
    private val ctx: Context,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This reads text.value when clicked, so the most recently loaded log is copied.
        Diag.copy(ctx, text.value)
        Toast.makeText(ctx, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
}
