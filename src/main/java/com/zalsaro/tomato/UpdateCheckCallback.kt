/*
 * Each callback overwrites the dialog title and message. Only onNew sets the download pair, so
 * onNone and onFail leave any earlier pair in place.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

/**
 * Update.CheckCb 回调：把检查结果写入设置面板的对话框状态。
 */
class UpdateCheckCallback(
    private val dlgTitle:    MutableState<String>,
    private val dlgMsg:      MutableState<String>,
    private val dlgDownload: MutableState<Pair<String, Long>?>,
) : Update.CheckCb {
    override fun onNew(ver: String, url: String, note: String, size: Long) {
        dlgTitle.value    = "发现新版本 v$ver"
        // A blank note adds no line. Size is integer-divided twice, so 5,500,000 bytes shows as 5
        // MB, and under 1 MiB shows as 0.
        dlgMsg.value      = (if (note.isBlank()) "" else "$note\n") +
                           "大小约 ${size / 1024 / 1024} MB，下载后自动拉起安装。"
        dlgDownload.value = (url to size)
    }
    override fun onNone(localVer: String) {
        dlgTitle.value = "检查更新"
        dlgMsg.value   = "已是最新版本 v$localVer"
    }
    override fun onFail(err: String) {
        dlgTitle.value = "检查失败"
        dlgMsg.value   = err
    }
}
