/*
 * Launches MainActivity through the compose rule and checks the idle timer screen. It looks for
 * the phase label, 25:00 and a start button, taking index 0 because other timers share those
 * texts.
 */
package com.zalsaro.tomato

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts through the manifest and shows the timer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsTimer() {
        rule.onNodeWithText("专注").assertExists()
        rule.onAllNodesWithText("25:00")[0].assertExists()
        rule.onAllNodesWithText("开始")[0].assertExists()
    }
}
