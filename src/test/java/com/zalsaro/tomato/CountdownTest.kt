/*
 * Works the countdown and the stopwatch through MainActivity's screen. It sets the countdown to
 * one minute through the duration dialog and starts it. It builds CountdownService from the start
 * intent the app recorded, then pauses and checks that the time freezes and the service is
 * stopped. Last it takes the stopwatch through start, pause and reset. Real sleeps move wall-clock
 * time, and idle() lets both the looper and Compose catch up.
 */
package com.zalsaro.tomato

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The countdown and the stopwatch through the screen: the countdown with its foreground service, and the stopwatch. */
@RunWith(RobolectricTestRunner::class)
class CountdownTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The looper goes first so posted work runs before Compose settles. The waits below call this
     * on every poll because engine state lands only after both have run.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    @Test fun countdownRunsInServiceAndStopwatchKeepsTime() {
        rule.onNodeWithText("时长").performScrollTo().performClick()
        // Writes 0 into the last editable field on screen. The wait below shows the duration that
        // results is 60 000 ms, displayed as 01:00.
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("0")
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(3000) { CountdownEngine.state.value.durationMs == 60_000L }
        rule.onNodeWithText("01:00").assertExists()
        // Index 1 is the countdown's start button here, and index 2 below is the stopwatch's.
        rule.onAllNodesWithText("开始")[1].performScrollTo().performClick()
        rule.waitUntil(3000) { idle(); CountdownEngine.state.value.running }
        // Robolectric records a service start instead of running the service, so the test builds
        // the service from that same intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(CountdownService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CountdownService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped.not())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("倒计时进行中", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        // One real second passes, so the remaining time must drop below 60 000; the check allows
        // up to 59 000.
        Thread.sleep(1100); idle()
        // Only a running timer shows 暂停, so index 0 reaches the countdown here and the stopwatch
        // later.
        rule.onAllNodesWithText("暂停")[0].performScrollTo().performClick()
        rule.waitUntil(3000) { idle(); !CountdownEngine.state.value.running }
        val left = CountdownEngine.state.value.remainingMs
        assertTrue(left in 1..59_000)
        assertEquals(CountdownService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Another second passes while paused and must leave remainingMs exactly unchanged.
        Thread.sleep(1100); idle()
        assertEquals(left, CountdownEngine.state.value.remainingMs)
        rule.onNodeWithText(mmss(left)).assertExists()

        // stopwatch: start, pause keeps the elapsed time, reset gives zero
        rule.onAllNodesWithText("开始")[2].performScrollTo().performClick()
        rule.waitUntil(3000) { idle(); StopwatchEngine.state.value.running }
        // 300 ms of real time passes while running, which is why elapsed must be at least 300.
        Thread.sleep(300)
        rule.onAllNodesWithText("暂停")[0].performScrollTo().performClick()
        rule.waitUntil(3000) { idle(); !StopwatchEngine.state.value.running }
        val ms = StopwatchEngine.elapsedNow()
        assertTrue(ms >= 300)
        // The pause must hold: 200 ms later the elapsed time and its display are the same.
        Thread.sleep(200); idle()
        assertEquals(ms, StopwatchEngine.elapsedNow())
        rule.onNodeWithText(swText(ms)).assertExists()
        rule.onNodeWithText("归零").performScrollTo().performClick()
        rule.waitUntil(3000) { idle(); StopwatchEngine.elapsedNow() == 0L }
        // Searches the unmerged tree, since the zero reading may sit inside a merged parent node.
        rule.waitUntil(3000) { rule.onAllNodesWithText("00:00.0", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
