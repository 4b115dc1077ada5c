/*
 * Alerts for a finished pomodoro phase, each as PomodoroEngine's flags say: a short tone
 * (soundOn), a vibration (vibrateOn) and a spoken sentence naming the phase through TtsSpeaker
 * (speakOn). TomatoApp runs collect while the app is shown.
 */
package com.zalsaro.tomato

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object PhaseAlert {
    private var tts: TtsSpeaker? = null

    /** 播报用语：说出刚结束的阶段。 */
    internal fun sentence(phase: Phase): String =
        phase.label + "结束，" + if (phase == Phase.WORK) "休息一下吧" else "开始专注吧"

    /** 先建好 TTS（初始化是异步的），再逐个处理阶段完成事件。 */
    suspend fun collect(ctx: Context) {
        val app = ctx.applicationContext
        if (tts == null) tts = TtsSpeaker(app).also { it.init() }
        PomodoroEngine.completeEvents.collect { alert(app, it) }
    }

    fun alert(app: Context, phase: Phase) {
        Diag.log("阶段提醒：${phase.label}（声音=${PomodoroEngine.soundOn} 振动=${PomodoroEngine.vibrateOn} 语音=${PomodoroEngine.speakOn}）")
        if (PomodoroEngine.soundOn) runCatching {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 600)
        }
        if (PomodoroEngine.vibrateOn) runCatching {
            val v: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            else @Suppress("DEPRECATION") (app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            v.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (PomodoroEngine.speakOn) tts?.speak(sentence(phase)) {}
    }
}
