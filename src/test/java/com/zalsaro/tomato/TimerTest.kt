package com.zalsaro.tomato

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/**
 * The pomodoro timer and its statistics through the screen. The engine runs on the wall clock, so a work that has run out is
 * the one the app saved before it was stopped: paused with nothing left.
 */
@RunWith(RobolectricTestRunner::class)
class TimerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private fun today() = runBlocking { StatsStore.view(ctx).first().today }

    @Test fun timerCountsAlertsAndStatsReset() {
        ctx.getSharedPreferences("engine", Context.MODE_PRIVATE).edit()
            .putInt("phase", Phase.WORK.ordinal).putInt("status", Status.PAUSED.ordinal).putLong("remaining", 0L).commit()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("继续").performClick()
        rule.waitUntil(5000) { today() == 1 }
        rule.onNodeWithText("短休息").assertExists()
        rule.onNodeWithText("05:00").assertExists()
        rule.onNodeWithText("今日 1 / 目标 8").assertExists()
        rule.waitUntil(5000) { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("专注结束，休息一下吧", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // +5 on the break, then skip back to work without counting
        rule.onNodeWithText("+5 分钟").performClick()
        rule.onNodeWithText("10:00").assertExists()
        rule.onNodeWithText("跳过").performClick()
        rule.onNodeWithText("专注").assertExists()
        rule.onNodeWithText("+5 分钟").assertDoesNotExist()
        // the time runs, pause holds it, reset gives the full length back
        rule.onNodeWithText("继续").performClick()
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithText("24:59").assertExists()
        rule.onNodeWithText("暂停").performClick()
        rule.onNodeWithText("继续").assertExists()
        rule.onAllNodesWithText("重置")[0].performClick()
        rule.onAllNodesWithText("25:00")[0].assertExists()
        rule.onAllNodesWithText("开始")[0].assertExists()
        assertEquals(1, today())
        // 重置今日: cancel keeps, confirm clears today and keeps the total
        rule.onNodeWithText("重置今日").performScrollTo().performClick()
        rule.onNodeWithText("取消").performClick()
        assertEquals(1, today())
        rule.onNodeWithText("重置今日").performScrollTo().performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(5000) { today() == 0 }
        assertEquals(1, runBlocking { StatsStore.view(ctx).first().total })
        assertTrue(PomodoroEngine.state.value.status == Status.IDLE)
    }
}
