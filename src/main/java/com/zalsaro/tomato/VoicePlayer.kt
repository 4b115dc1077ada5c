/*
 * Plays a bundled raw audio clip with alarm usage while the alarm stream is held at maximum
 * volume. play keeps the saved volume in a local variable, so each call restores its own value. It
 * raises the volume, creates the MediaPlayer, and passes the saved value to the completion and
 * error listeners. Each listener restores the volume, releases the player and posts onDone to the
 * main thread. If the player can't be created, play restores the volume at once and returns false.
 */
package com.zalsaro.tomato

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * 预录语音播放：用 MediaPlayer 以闹钟用途播放 raw 资源，
 * 播放期间临时把 STREAM_ALARM 音量拉到最大，结束恢复原值。
 */
object VoicePlayer {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * 播放预录语音 [resId]，播完（或出错）回调 [onDone]、返回 true；无法播放返回 false。
     * 临时把 STREAM_ALARM 音量拉到最大，结束恢复原值。
     */
    fun play(ctx: Context, resId: Int, onDone: () -> Unit): Boolean {
        // Any Throwable thrown in this block makes play return false.
        return try {
            val app = ctx.applicationContext
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val savedVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
            // create prepares the clip synchronously and returns null if that fails; the attributes
            // go in with it, since they take effect only when set before prepare.
            val mp = MediaPlayer.create(app, resId,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)     // 闹钟用途：借 STREAM_ALARM 强音通道
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                am.generateAudioSessionId())
            if (mp == null) {
                restoreVol(am, savedVol)
                Diag.err("预录语音资源创建失败: $resId")
                return false
            }
            mp.setOnCompletionListener {
                restoreVol(am, savedVol)
                runCatching { it.release() }
                handler.post(onDone)
            }
            // Returning true marks the error as handled, so the completion listener does not also
            // release the player and call onDone.
            mp.setOnErrorListener { player, _, _ -> // 播放出错也须恢复音量并回调
                restoreVol(am, savedVol)
                runCatching { player.release() }
                handler.post(onDone)
                true
            }
            mp.start()
            Diag.log("预录语音播放: res=$resId")
            // true means playback started; onDone arrives later from a listener.
            true
        } catch (e: Throwable) {
            Diag.err("预录语音播放异常: $e")
            false
        }
    }

    /** 恢复播报前拉高的闹钟音量（仅保存值非负时恢复） */
    private fun restoreVol(am: AudioManager, saved: Int) {
        // saved comes from getStreamVolume, so in this file it is normally non-negative.
        if (saved >= 0) runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0) }
    }
}
