/*
 * Throws on a fresh thread so the app's crash handling writes the stack into the log. It checks
 * that the stack lands after the start marker. It then opens the log dialog from settings to copy
 * it, cancel one clear, confirm a second clear and close.
 */
package com.zalsaro.tomato

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** The run log through the screen: a crash's stack joins the log's history; the log dialog shows, copies and clears it. */
@RunWith(RobolectricTestRunner::class)
class LogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun crashStackStaysAndLogDialogCopiesAndClears() {
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread first, so the log is written before it is read.
        thread { throw IllegalStateException("boom") }.join()
        val log = Diag.readLog(app)
        // The start marker must come before the crash header; a missing marker gives -1, which
        // fails the check.
        assertTrue(log.indexOf("启动 =====") in 0 until log.indexOf("!! 崩溃线程"))
        assertTrue(log.contains("java.lang.IllegalStateException: boom\n\tat "))

        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("日志").performScrollTo().performClick()
        // Opening the log closes the settings panel, so its collapse button is gone.
        rule.onNodeWithText("收起设置").assertDoesNotExist()
        rule.onNodeWithText("boom", substring = true).assertExists()
        rule.onNodeWithText("复制").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(Diag.logText(app), clip.getItemAt(0).text.toString())

        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("boom", substring = true).assertExists()
        rule.onNodeWithText("清空").performClick()
        // The first 清空 opens a confirmation whose button has the same text. The last matching node
        // is that confirm button.
        rule.onAllNodesWithText("清空").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.onNodeWithText("boom", substring = true).assertDoesNotExist()
        rule.onNodeWithText("日志已清空", substring = true).assertExists()
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("运行日志").assertDoesNotExist()
    }
}
