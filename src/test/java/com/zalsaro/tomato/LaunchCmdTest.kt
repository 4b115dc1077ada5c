/*
 * Starts MainActivity with cmd=start and then feeds command words through LaunchCmd.push. Each
 * step waits until the app's collector clears pending, so every assertion sees the word's effect.
 * The test then toggles the alert flags in SettingsStore and calls PhaseAlert.alert directly,
 * checking that sound, vibration and speech each follow only their own flag.
 */
package com.zalsaro.tomato

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/** The launch command words, and each alert flag switching its own alert off. */
@RunWith(RobolectricTestRunner::class)
class LaunchCmdTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The app sets pending back to null once a word has run, so null means handled. That reset
     * also lets the same word be sent twice in a row.
     */
    private fun send(cmd: String) { LaunchCmd.push(cmd); rule.waitUntil(3000) { LaunchCmd.pending.value == null } }

    @Test fun commandWordsDriveTheTimerAndAlertFlagsHold() {
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("cmd", "start"))
        rule.waitUntil(3000) { PomodoroEngine.state.value.status == Status.RUNNING }
        send("pause"); assertEquals(Status.PAUSED, PomodoroEngine.state.value.status)
        send("resume"); assertEquals(Status.RUNNING, PomodoroEngine.state.value.status)
        // Skipping a running work phase lands on the short break.
        send("skip"); assertEquals(Phase.SHORT_BREAK, PomodoroEngine.state.value.phase)
        send("skip"); send("start"); send("reset")
        assertEquals(Status.IDLE, PomodoroEngine.state.value.status)
        send("start"); assertEquals(Status.RUNNING, PomodoroEngine.state.value.status)
        val before = PomodoroEngine.state.value
        // An unknown word must leave the whole state equal to before and only add a log line.
        send("explode")
        assertEquals(before, PomodoroEngine.state.value)
        assertTrue(Diag.readLog(ctx).contains("未知启动命令：explode"))

        runBlocking { SettingsStore.setSound(ctx, false); SettingsStore.setVibrate(ctx, false) }
        // The engine picks up setting changes asynchronously, so the alert waits until its flags
        // match the store.
        rule.waitUntil(3000) { !PomodoroEngine.soundOn && !PomodoroEngine.vibrateOn }
        PhaseAlert.alert(ctx, Phase.SHORT_BREAK)
        // Runs posted tone, vibration and speech work before checking that only speech happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        val vib = (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertFalse(shadowOf(vib).isVibrating)
        // Speech is still on, so the short break's line is spoken even though tone and vibration
        // are off.
        assertEquals("短休息结束，开始专注吧", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        runBlocking { SettingsStore.setSound(ctx, true); SettingsStore.setVibrate(ctx, true); SettingsStore.setSpeak(ctx, false) }
        rule.waitUntil(3000) { PomodoroEngine.soundOn && !PomodoroEngine.speakOn }
        PhaseAlert.alert(ctx, Phase.WORK)
        // The tone and vibration now fire. The last spoken text is still the earlier one, which
        // shows nothing was spoken for the WORK alert.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(shadowOf(vib).isVibrating)
        assertEquals("短休息结束，开始专注吧", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
