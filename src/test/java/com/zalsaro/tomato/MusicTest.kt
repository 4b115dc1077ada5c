/*
 * Plays music through the screen using files from AudioDocs. Every player the shadow creates is
 * recorded in players, and deliver hands each service start the app requested to a single
 * MusicService controller. The test plays music and sets the volume through the slider, then
 * imports two files and then one duplicate. It switches to an import, deletes that import so
 * playback falls back to the built-in track, and finally pauses and looks for MusicService among
 * stopped services.
 */
package com.zalsaro.tomato

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Music through the screen: play, volume, importing with a duplicate, picking and deleting an import, pause. */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Built on the first delivery and reused afterwards, so every later start reaches the same
     * service instance.
     */
    private lateinit var service: ServiceController<MusicService>
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); idle() }
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); idle() }

    /** Hands the service start that the app asked for to the running service, as the system would. */
    private fun deliver(first: Boolean = false) {
        val i = shadowOf(app).nextStartedService
        assertEquals(MusicService::class.java.name, i.component!!.className)
        // The first call must pass first = true; otherwise the lateinit service is read before it
        // is set and throws.
        service = if (first) Robolectric.buildService(MusicService::class.java, i).create() else service.withIntent(i)
        service.startCommand(0, 1)
    }

    private fun pick(vararg uris: Uri) {
        click("导入音乐")
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // The first URI creates the ClipData and the rest are added as items, the shape a
        // multi-select document pick returns.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Feeds the result back to the activity for the intent it started, as the system picker
        // would.
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test fun playVolumeImportPickDeletePause() {
        // Each player reports a 60 s track, so every imported file can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> players += mp }
        // The sizes 2048 and 3072 bytes are shown in the picker as 2.0 KB and 3.0 KB.
        val (a, b) = AudioDocs.setup(app.cacheDir, "a.mp3" to 2048, "b.mp3" to 3072)
        click("▶ 播放轻音乐")
        deliver(first = true)
        rule.waitUntil(5000) { idle(); MusicState.isPlaying.value }
        rule.onNodeWithText("⏸ 暂停轻音乐").assertExists()
        assertTrue(players.last().isPlaying)

        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        rule.waitUntil(5000) { idle(); runBlocking { MusicStore.snapshot(app).vol } == 0.3f }
        rule.waitUntil(5000) { idle(); shadowOf(players.last()).leftVolume == 0.3f }

        pick(a, b)
        rule.waitUntil(5000) { idle(); ShadowToast.getTextOfLatestToast() == "已导入 2 首" }
        pick(a)
        // a.mp3 is already imported, so this import adds none and skips one.
        rule.waitUntil(5000) { idle(); ShadowToast.getTextOfLatestToast() == "已导入 0 首，跳过 1 首" }

        click("选曲")
        rule.onNodeWithText("a.mp3（2.0 KB）").assertExists()
        tap("b.mp3（3.0 KB）")
        // Peeking leaves the recorded start in place, so deliver can take it next.
        rule.waitUntil(5000) { idle(); shadowOf(app).peekNextStartedService() != null }
        deliver()
        rule.waitUntil(5000) { idle(); MusicState.trackName.value == "b.mp3" && players.last().isPlaying }
        rule.onNodeWithText("b.mp3").assertExists()

        click("选曲")
        // Index 1 is b.mp3's delete button, as the remaining a.mp3 below shows. Cancel must leave
        // the playing track alone.
        rule.onAllNodesWithText("删除")[1].performClick(); idle()
        tap("取消")
        assertEquals("b.mp3", MusicState.trackName.value)
        rule.onAllNodesWithText("删除")[1].performClick(); idle()
        tap("确定")
        rule.waitUntil(5000) { idle(); shadowOf(app).peekNextStartedService() != null }
        deliver()
        // Deleting the import that is playing moves playback back to the built-in track.
        rule.waitUntil(5000) { idle(); MusicState.trackName.value == "大鱼·钢琴版" && players.last().isPlaying }
        assertEquals(listOf("a.mp3"), runBlocking { ImportStore.snapshot(app) }.map { it.name })

        tap("关闭")
        click("⏸ 暂停轻音乐")
        // Drains every recorded stop and passes if any of them was MusicService.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component!!.className == MusicService::class.java.name })
        rule.onNodeWithText("▶ 播放轻音乐").assertExists()
    }
}
