/*
 * Helpers and a screen test for the update flow, backed by a local server script. updateStub
 * starts or stops the server, so each test calls it first. roomForDownload registers free space so
 * the download is not refused. The screen test then waits for each outcome by idling the main
 * looper and polling for text.
 */
package com.zalsaro.tomato

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Runs stubs/update-server.sh (start or stop) with the version code that version.json offers. */
fun updateStub(cmd: String, code: Int = 2) {
    // The script path is relative to the working directory, and its output is discarded, so only
    // the exit code reports a failure.
    val p = ProcessBuilder("bash", "stubs/update-server.sh", cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
    p.environment()["VERSION_CODE"] = "$code"
    assertEquals(0, p.start().waitFor())
}

/** A device with free space: Robolectric's StatFs otherwise reports none. */
fun roomForDownload(ctx: Context) = ShadowStatFs.registerStats(ctx.getExternalFilesDir(null), 100_000, 100_000, 100_000)

/** The update check and download through the screen against the stub server: a newer version downloads, the same one is current, a stopped server fails. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Matches substrings and idles the main looper on each poll, so results posted back to the
    // main thread get drawn within the 20 s limit.
    private fun shown(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun check() = rule.onNodeWithText("检查更新").performScrollTo().performClick()

    @Test fun checkDownloadAndTheThreeOutcomes() {
        updateStub("start", 2); roomForDownload(rule.activity)
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("当前版本 v1.0").performScrollTo().assertExists()
        check()
        shown("发现新版本 v1.2")
        rule.onNodeWithText("本地更新测试包\n大小约 1 MB，下载后自动拉起安装。").assertExists()
        rule.onNodeWithText("下载").performClick()
        // The download counts as finished once this toast appears, and the progress label must be
        // gone afterwards.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "安装包校验失败，请重试" }
        rule.onNodeWithText("正在下载").assertDoesNotExist()
        // The finally block restarts the server offering code 2, so it is left running even if a
        // check fails.
        try {
            updateStub("start", 1)
            check()
            shown("已是最新版本 v1.0")
            rule.onNodeWithText("关闭").performClick()
            updateStub("stop")
            check()
            shown("检查失败")
            rule.onNodeWithText("连接被拒绝，服务器可能未启动").assertExists()
            rule.onNodeWithText("关闭").performClick()
        } finally { updateStub("start", 2) }
    }
}
