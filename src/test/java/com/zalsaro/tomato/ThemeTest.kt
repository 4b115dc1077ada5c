/*
 * Picks the LINEAR style in settings and waits until ThemeStore holds it and the check mark is
 * drawn. It then recreates the activity and expects both the mark and the stored value to survive.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Picking a style stores it and the screen is redrawn with it, kept after the activity is made again. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun pickedStyleRepaintsAndIsKept() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("暗夜科技").performScrollTo().performClick()
        // Polls the first emission of the store, because the write finishes after the click has
        // returned.
        rule.waitUntil(3000) { runBlocking { ThemeStore.flow(ctx).first() } == StyleId.LINEAR }
        // The unmerged tree is searched, since the marked label may be merged into a parent node's
        // semantics.
        rule.waitUntil(3000) { rule.onAllNodesWithText("✓ 暗夜科技", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.activityRule.scenario.recreate()
        // After recreation the settings panel is opened again before looking for the mark.
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("✓ 暗夜科技", useUnmergedTree = true).performScrollTo().assertExists()
        assertEquals(StyleId.LINEAR, runBlocking { ThemeStore.flow(ctx).first() })
    }
}
