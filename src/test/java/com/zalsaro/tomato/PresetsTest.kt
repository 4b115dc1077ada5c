/*
 * Drives MainActivity under Robolectric and checks the presets panel against what PresetsStore has
 * stored. The save helper opens the save dialog, types a name and confirms. presets() takes one
 * snapshot of the store. Store writes finish after the click returns, so each check after a save
 * polls with waitUntil rather than reading once. SettingsStore is written directly before saving,
 * so the preset captures known durations.
 */
package com.zalsaro.tomato

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.robolectric.Shadows.shadowOf

/** Presets through the panel: an empty name is refused, save lists, same name replaces, apply, delete. */
@RunWith(RobolectricTestRunner::class)
class PresetsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Blocks on the first emission only, so the result reflects the store at the moment of the
     * call and not any later writes.
     */
    private fun presets() = runBlocking { PresetsStore.flow(ctx).first() }
    private fun save(name: String) {
        rule.onNodeWithText("保存为预设").performScrollTo().performClick()
        // The index size - 1 takes the last node on screen that accepts text, so the name field is
        // reached by its position among all such nodes.
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement(name)
        rule.onNodeWithText("保存").performClick()
    }

    @Test fun savePresetApplyAndDelete() {
        runBlocking { SettingsStore.setWork(ctx, 50); SettingsStore.setShort(ctx, 10); SettingsStore.setLong(ctx, 20) }
        rule.onNodeWithText("设置").performScrollTo().performClick()
        // A name of only spaces must leave the store empty, and the dialog is then closed with
        // cancel.
        save("  ")
        rule.onNodeWithText("取消").performClick()
        assertEquals(emptyList<Preset>(), presets())
        save("深度")
        rule.waitUntil(3000) { presets().size == 1 }
        rule.onNodeWithText("50/10/20·4").assertExists()
        runBlocking { SettingsStore.setWork(ctx, 45) }
        save("深度")
        // Saving again under the same name replaces the preset, and singleOrNull yields null if a
        // second preset appeared.
        rule.waitUntil(3000) { presets().singleOrNull()?.workMin == 45 }
        runBlocking { SettingsStore.resetDurations(ctx) }
        rule.onNodeWithText("深度").performScrollTo().performClick()
        // The main looper is idled on each poll so that applying the preset gets to run before the
        // stored work length is read.
        rule.waitUntil(3000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { SettingsStore.flow(ctx).first() }.workMin == 45 }
        rule.onNodeWithText("45:00").assertExists()
        rule.onNodeWithText("删除").performScrollTo().performClick()
        rule.waitUntil(3000) { presets().isEmpty() }
        rule.onNodeWithText("深度").assertDoesNotExist()
    }
}
