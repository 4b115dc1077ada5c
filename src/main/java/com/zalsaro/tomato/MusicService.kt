/*
 * Plays background music as a media-playback foreground service. The companion's play, pause and
 * setTrack are the only entry points: they keep MusicStore (track, playing) and MusicState in step
 * and hand the playing work to the service through a start action. The service plays the stored
 * track (a built-in raw clip, or an import's file), follows MusicStore's volume, and when a track
 * ends moves to the next one, at random with shuffle on, otherwise in list order (built-in tracks,
 * then imports, then round again). An id that no longer exists falls back to the default track.
 */
package com.zalsaro.tomato

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MusicService : Service() {

    /**
     * Runs on the main thread, so the MediaPlayer, the volume collector and track changes are all
     * handled on one thread; it is the service's own scope and ends in onDestroy.
     */
    private val cs = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    /**
     * Id of the track loaded in player; set and cleared together with player, so playStored can
     * tell whether the stored track is already loaded.
     */
    private var playingId: String? = null
    /**
     * Last volume from MusicStore, 0.5 until the first emission; open applies it to each new
     * player.
     */
    private var vol = 0.5f

    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(CH_MUSIC, "轻音乐", NotificationManager.IMPORTANCE_LOW)
        nm().createNotificationChannel(ch)
        // 播放中音量跟随 MusicStore。
        cs.launch {
            MusicStore.flow(applicationContext).collect { s -> vol = s.vol; player?.setVolume(vol, vol) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService 要求尽快 startForeground。
        val n = buildNotif(MusicState.trackName.value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the media playback type is passed; earlier versions take only the id
            // and the notification.
            startForeground(NOTIF_MUSIC, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_MUSIC, n)
        }
        // Only the play action starts playback; any other intent just keeps the service in the
        // foreground.
        if (intent?.action == A_PLAY) cs.launch { playStored() }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling first stops the volume collector and any pending next() before the player is
        // released.
        cs.cancel()
        runCatching { player?.release() }
        player = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 播放 MusicStore 中的曲目；同一曲目已在播放器里时只继续。 */
    private suspend fun playStored() {
        val app = applicationContext
        // The stored id may name a deleted import; resolve swaps it for the default track.
        val (id, name) = resolve(app, MusicStore.snapshot(app).trackId)
        val cur = player
        if (cur != null && playingId == id) {
            if (!cur.isPlaying) cur.start()
        } else if (!open(app, id)) {
            Diag.err("音乐播放失败: $id")
            pause(app)
            return
        }
        // Writes back the resolved id, so a stale stored id is replaced by the one actually
        // playing.
        MusicStore.setTrack(app, id)
        MusicState.setTrack(id, name)
        MusicState.setPlaying(true)
        MusicStore.setPlaying(app, true)
        nm().notify(NOTIF_MUSIC, buildNotif(name))
        Diag.log("播放轻音乐：$name")
    }

    /** 换成曲目 id 的新播放器并开始播放。 */
    private suspend fun open(app: Context, id: String): Boolean {
        runCatching { player?.release() }
        player = null; playingId = null
        val mp = try {
            val builtIn = TRACKS.firstOrNull { it.id == id }
            if (builtIn != null) MediaPlayer.create(app, builtIn.res)
            else {
                // first throws when the id is not among the imports; the catch below turns that,
                // like any other open error, into false.
                val imp = ImportStore.snapshot(app).first { it.id == id }
                MediaPlayer().apply { setDataSource(ImportStore.file(app, imp).path); prepare() }
            }
        } catch (e: Exception) {
            Diag.err("音乐打开失败: $e"); null
        } ?: return false
        mp.setVolume(vol, vol)
        // Each finished track moves on through next in the service scope, so cancelling the scope
        // ends the chain.
        mp.setOnCompletionListener { cs.launch { next(app) } }
        mp.start()
        player = mp; playingId = id
        return true
    }

    /** 一首播完：随机或顺序取下一首。 */
    private suspend fun next(app: Context) {
        val ids = TRACKS.map { it.id } + ImportStore.snapshot(app).map { it.id }
        // With ids [d, a, b]: playing a gives index 1 and next b; playing b gives (2 + 1) % 3 = 0,
        // back to d; a null or unknown playingId gives -1 and so index 0.
        val cur = ids.indexOf(playingId)
        // With only one track in total, shuffle is skipped and (0 + 1) % 1 = 0 replays the same
        // track.
        val nextId = if (MusicStore.snapshot(app).shuffle && ids.size > 1) {
            ids.filter { it != playingId }.random()
        } else ids[(cur + 1) % ids.size]
        MusicStore.setTrack(app, nextId)
        playStored()
    }

    private fun nm(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun buildNotif(name: String): Notification {
        // Request code 2 with FLAG_UPDATE_CURRENT; tapping the notification opens MainActivity.
        val openPi = PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CH_MUSIC)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("正在播放轻音乐")
            .setContentText(name)
            .setContentIntent(openPi)
            .setOngoing(true)
            .build()
    }

    /** 内置曲目（id、名称、raw 资源）。 */
    data class Track(val id: String, val name: String, val res: Int)

    companion object {
        private const val A_PLAY = "music_play"
        private const val CH_MUSIC = "music"
        private const val NOTIF_MUSIC = 3002

        val TRACKS = listOf(Track(MusicStore.DEFAULT_TRACK, "大鱼·钢琴版", R.raw.bigfish))

        /** 曲目 id → (有效 id, 显示名)；已不存在的 id 回落到默认曲目。 */
        internal suspend fun resolve(ctx: Context, id: String): Pair<String, String> {
            // Built-ins are checked before imports, so an import with a built-in's id resolves to
            // the built-in.
            TRACKS.firstOrNull { it.id == id }?.let { return it.id to it.name }
            ImportStore.snapshot(ctx).firstOrNull { it.id == id }?.let { return it.id to it.name }
            return TRACKS[0].id to TRACKS[0].name
        }

        fun play(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, MusicService::class.java).setAction(A_PLAY))
        }

        /**
         * MusicState changes at once for the screen, while the store write runs later in the
         * shared scope.
         */
        fun pause(ctx: Context) {
            val app = ctx.applicationContext
            app.stopService(Intent(app, MusicService::class.java))
            MusicState.setPlaying(false)
            CoroutineHolder.scope.launch { MusicStore.setPlaying(app, false) }
        }

        fun setTrack(ctx: Context, id: String) {
            val app = ctx.applicationContext
            CoroutineHolder.scope.launch {
                val (real, name) = resolve(app, id)
                MusicStore.setTrack(app, real)
                MusicState.setTrack(real, name)
                // 正在播放：交给服务换曲。
                if (MusicState.isPlaying.value) play(app)
            }
        }
    }
}
