/*
 * The run log dialog that the settings panel's 日志 entry opens: it loads Diag.logText once, shows
 * it, copies it, and clears it after a confirm.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun LogDialog(p: Pal, showLog: MutableState<Boolean>) {
    val ctx = LocalContext.current
    // Holds the loaded log; it goes to the copy and clear handlers so both act on what is on
    // screen.
    val text = remember { mutableStateOf("") }
    val confirmClear = remember { mutableStateOf(false) }
    // Runs once each time the dialog enters composition; until Diag.logText returns, the text is
    // empty, and that empty text is what 复制 would copy.
    LaunchedEffect(Unit) { text.value = Diag.logText(ctx) }
    AlertDialog(onDismissRequest = { showLog.value = false }, containerColor = p.dlg,
        title = { Text("运行日志", color = p.txt) },
        text = { LogDialogTextContent(text).Content() },
        confirmButton = {
            Row {
                TextButton(LogDialogCopyAction(ctx, text)) { Text("复制", color = p.accent) }
                // Clearing takes two steps: this button only raises the confirm dialog below.
                TextButton(LogDialogShowConfirm(confirmClear)) { with(LogDialogClearTextFirst(p)) { Content() } }
            }
        },
        dismissButton = { TextButton({ showLog.value = false }) { Text("关闭", color = p.icon) } })
    // Drawn over the log dialog while confirmClear is set; cancelling and tapping outside share
    // one handler, and the confirm handler gets ctx, the shown text and the flag.
    if (confirmClear.value) AlertDialog(onDismissRequest = LogDialogDismissConfirm(confirmClear), containerColor = p.dlg,
        title = { Text("清空日志", color = p.txt) }, text = { Text("清空全部运行日志？", color = p.sub) },
        confirmButton = { TextButton(LogDialogClearAction(ctx, text, confirmClear)) { with(LogDialogClearTextSecond(p)) { Content() } } },
        dismissButton = { TextButton(LogDialogDismissConfirm(confirmClear)) { Text("取消", color = p.icon) } })
}
