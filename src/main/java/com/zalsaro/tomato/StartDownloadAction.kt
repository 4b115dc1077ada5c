/*
 * Starts an update download and install, moving the UI from the download prompt to a progress view
 * and back when Update reports a message.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class StartDownloadAction(
    private val context: Context, private val url: String, private val apkSize: Long,
    private val dlgDownload: MutableState<Pair<String, Long>?>,
    private val dlgMsg: MutableState<String>,
    private val showDl: MutableState<Boolean>,
    private val dlProgress: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Close both dialogs and show the progress view; null progress means none has been
        // reported yet.
        dlgDownload.value = null; dlgMsg.value = ""; showDl.value = true; dlProgress.value = null
        Update.downloadAndInstall(context, url,
            { msg -> showDl.value = false; Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() },
            { msg -> showDl.value = false; Toast.makeText(context, msg, Toast.LENGTH_LONG).show() },
            { p -> dlProgress.value = p },
            apkSize)
    }
}
