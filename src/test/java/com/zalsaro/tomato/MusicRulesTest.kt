package com.zalsaro.tomato

import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Runs the main looper until [cond] holds, failing after [ms]. */
fun until(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) { assertTrue(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

/** MusicService's rules: a missing track id falls back to the default; a track's end picks the next in order or at random. */
@RunWith(RobolectricTestRunner::class)
class MusicRulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val players = mutableListOf<MediaPlayer>()

    /** Ends the current track and waits for the service to play another one. */
    private fun trackEnds(): String {
        val n = players.size
        shadowOf(players.last()).invokeCompletionListener()
        until { players.size > n && players.last().isPlaying && MusicState.trackId.value == runBlocking { MusicStore.snapshot(app).trackId } }
        return MusicState.trackId.value
    }

    @Test fun missingIdFallsBackAndTrackEndFollowsOrderOrShuffle() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> players += mp }
        val uris = AudioDocs.setup(app.cacheDir, "a.mp3" to 100, "b.mp3" to 200, "c.mp3" to 300)
        val imports = runBlocking { ImportStore.importUris(app, uris); ImportStore.snapshot(app).map { it.id } }
        runBlocking { MusicStore.setTrack(app, "gone") }
        MusicService.play(app)
        Robolectric.buildService(MusicService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { MusicState.isPlaying.value }
        assertEquals(MusicStore.DEFAULT_TRACK to "大鱼·钢琴版", MusicState.trackId.value to MusicState.trackName.value)

        // in order: the built-in track, then the imports, then round again
        assertEquals(imports + MusicStore.DEFAULT_TRACK, List(4) { trackEnds() })

        val shuffleOn = thread { runBlocking { MusicStore.setShuffle(app, true) } }
        until { !shuffleOn.isAlive }
        val all = listOf(MusicStore.DEFAULT_TRACK) + imports
        var cur = MusicStore.DEFAULT_TRACK
        val inOrder = List(10) {
            val next = trackEnds()
            assertNotEquals(cur, next)
            (next == all[(all.indexOf(cur) + 1) % all.size]).also { cur = next }
        }
        assertTrue(inOrder.contains(false))
    }
}
