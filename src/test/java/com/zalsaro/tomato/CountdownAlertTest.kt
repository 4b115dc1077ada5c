/*
 * Tests the countdown's end without the screen. The first test writes a running countdown straight
 * into the cd_engine preferences, lets CountdownEngine.load restore it and starts
 * CountdownService. It then takes speech away and waits past the deadline, and checks the alert
 * notification, the order of the log lines and the stop action. The second test drives TtsSpeaker
 * on its own against the alarm stream volume.
 */
package com.zalsaro.tomato

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.UtteranceProgressListener
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/**
 * The countdown's end, as after a restart: a run saved with its deadline goes on from it, and at
 * zero the service alerts. With speech down the recorded clip plays (no tone), and the
 * notification's stop action ends the alert.
 */
@RunWith(RobolectricTestRunner::class)
class CountdownAlertTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun restoredRunAlertsWithClipWhenSpeechFailsAndStopActionEndsIt() {
        // This scope owns the test's DataStore and is cancelled right after the write, so the
        // store is shut down before the engine reads the same file.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        runBlocking {
            PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("cd_engine") }.edit {
                // These keys must match the ones the engine reads. A deadline set 1000 ms ahead is
                // why remainingMs is expected in 1..1000 after load.
                it[longPreferencesKey("cd_dur")] = 60_000L; it[booleanPreferencesKey("cd_run")] = true
                it[longPreferencesKey("cd_end")] = System.currentTimeMillis() + 1000
            }
        }
        scope.cancel()
        // The log checks below read Diag.logText, so Diag is installed before the engine and the
        // service start writing.
        Diag.install(app)
        runBlocking { CountdownEngine.load(app) }
        assertTrue(CountdownEngine.state.value.running && CountdownEngine.state.value.remainingMs in 1..1000)
        // Each player the shadow creates reports a 10 000 ms duration, which lets the recorded
        // clip prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val ctl = Robolectric.buildService(CountdownService::class.java).create().startCommand(0, 1)
        // Shuts down the newest TextToSpeech instance, the one the service just created, so speech
        // is unavailable when the alert fires.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown()
        // The real sleep moves wall-clock time past the 1000 ms deadline. idleFor then runs the
        // looper's pending ticks, so the service sees zero and starts the alert.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(CountdownEngine.isAlerting())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("⏰ 倒计时结束", n.extras.getString("android.title"))
        assertEquals("停止提醒", n.actions.single().title)
        val log = Diag.logText(app)
        // Both lines must be present with the fallback line first. If either indexOf returns -1,
        // the range is empty or misses, and the assert fails.
        assertTrue(log.indexOf("TTS 不可用，改播预录语音") in 0 until log.indexOf("预录语音播放"))
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        // Reuses the same controller with the stop action and start id 2. The service must end the
        // alert, drop its notification and stop itself.
        ctl.withIntent(Intent(app, CountdownService::class.java).setAction(CountdownService.A_STOP_ALERT)).startCommand(0, 2)
        assertFalse(CountdownEngine.isAlerting())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
    }

    /** Speech holds the alarm volume at maximum and gives the user's back: after a second utterance, and when stopped. */
    @Test fun speechRestoresTheUsersAlarmVolume() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val vol = { am.getStreamVolume(AudioManager.STREAM_ALARM) }
        // Starting at 3 rather than the maximum makes both the raise and the restore visible.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        val speaker = TtsSpeaker(app).apply { init() }
        // Two utterances are queued back to back. Volume 3 after idling shows the second call did
        // not record the already raised maximum as the user's volume.
        assertTrue(speaker.speak("一") {} && speaker.speak("二") {})
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), vol())
        shadowOf(Looper.getMainLooper()).idle() // the engine finishes speaking
        assertEquals(3, vol())
        assertTrue(speaker.speak("三") {})
        speaker.stopSpeaking()
        // the engine had begun the utterance (its id is taken as it starts) and reports its stop
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance(); val spoken = shadowOf(tts).utteranceProgressListener
        var id: String? = null
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(u: String?) { id = u }
            override fun onDone(u: String?) {}
            @Deprecated("") override fun onError(u: String?) {}
        })
        // Idling lets the shadow engine begin the pending utterance and report onStart, which
        // fills id.
        shadowOf(Looper.getMainLooper()).idle()
        // Reports the interrupted stop that stopSpeaking asked for; the speaker must restore
        // volume on this path just as on a normal finish.
        spoken.onStop(id, true)
        assertEquals(3, vol())
    }
}
