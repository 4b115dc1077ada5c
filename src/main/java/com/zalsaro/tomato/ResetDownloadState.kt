/*
 * Dismisses the download prompt and clears its message, the same two resets StartDownloadAction
 * does first.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class ResetDownloadState(
    private val dlgDownload: MutableState<Pair<String, Long>?>,
    private val dlgMsg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        dlgDownload.value = null
        dlgMsg.value = ""
    }
}
