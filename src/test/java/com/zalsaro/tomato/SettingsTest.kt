/*
 * Edits the settings panel's fields by position and checks the values SettingsStore keeps, polling
 * with waitUntil because each edit is written asynchronously. Out-of-range inputs are clamped: 500
 * becomes 120 for work, and 30 becomes 24 for the daily goal.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings through the settings panel: the timer follows, values are clamped, the reset keeps the switches. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private fun stored() = runBlocking { SettingsStore.flow(ctx).first() }
    /**
     * Fields are picked by their index among the nodes that accept text: 0 is work, 1 the short
     * break, 3 the long-break interval and 4 the daily goal.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].performScrollTo()

    @Test fun settingsChangeTheTimerAndRestore() {
        rule.onNodeWithText("设置").performScrollTo().performClick()
        field(0).performTextReplacement("50")
        rule.waitUntil(3000) { stored().workMin == 50 }
        rule.onNodeWithText("50:00").assertExists()
        field(0).performTextReplacement("500")
        rule.waitUntil(3000) { stored().workMin == 120 }
        field(1).performTextReplacement("0"); field(3).performTextReplacement("3"); field(4).performTextReplacement("30")
        // A short break of 0 is raised to 1, while an interval of 3 is kept as typed.
        rule.waitUntil(3000) { stored().let { it.shortMin == 1 && it.longEvery == 3 && it.dailyGoal == 24 } }
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick() // 振动 off
        rule.waitUntil(3000) { !stored().vibrateOn }
        rule.onNodeWithText("恢复默认时长").performScrollTo().performClick()
        rule.onNodeWithText("取消").performClick()
        // Cancelling the reset dialog leaves the clamped 120 in place.
        assertEquals(120, stored().workMin)
        rule.onNodeWithText("恢复默认时长").performScrollTo().performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(3000) { stored().workMin == 25 }
        // The reset restores every field to its default except the daily goal and vibration, which
        // stay at 24 and off.
        assertEquals(Settings(dailyGoal = 24, vibrateOn = false), stored())
        // Index 0 is used because more than one node may carry that text.
        rule.onAllNodesWithText("25:00")[0].assertExists()
    }
}
