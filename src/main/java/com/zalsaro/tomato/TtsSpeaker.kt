/*
 * Speaks text aloud through Android TextToSpeech, preferring the default engine and falling back
 * through other engines when it fails. init builds the default engine. If that fails,
 * startEngineFallback fills engineQueue with candidate packages, and tryNextEngine works through
 * them from inside each init callback until one reports SUCCESS. A working engine goes through
 * onTtsReady, which sets alarm audio attributes and calls ensureChinese; speak repeats that check
 * before every utterance and returns false while tts is null. speak saves the alarm stream volume
 * in savedAlarmVol, unless one is still pending, and raises it to maximum, and restoreAlarmVol puts
 * it back once on completion, error, stop or a failed submit.
 */
package com.zalsaro.tomato

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * 文字转语音播报：优先使用系统默认 TTS 引擎，初始化失败时逐个尝试候选引擎；
 * 朗读以闹钟用途输出，播报期间临时拉高闹钟音量。
 */
class TtsSpeaker(private val app: Context) {

    /**
     * Replaced on every fallback attempt and cleared by shutdown.
     */
    private var tts: TextToSpeech? = null
    /**
     * Becomes true in ensureChinese whenever an engine exists, whatever setLanguage returned; only
     * exhausted fallback and shutdown set it false.
     */
    private var ttsReady = false
    private var ttsDiagLogged = false // 仅首次诊断 TTS 引擎状态
    private var promptedTtsData = false // 中文语音包仅首次引导安装
    /**
     * -1 means nothing is pending, so a second restoreAlarmVol call does nothing.
     */
    private var savedAlarmVol = -1 // 播报期间强拉闹钟音量的原值，结束后恢复
    private val engineQueue = mutableListOf<String>() // 逐个尝试的候选引擎包名队列
    /**
     * Posts the install prompt and callers' onDone callbacks to the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun init() {
        try {
            // The status arrives asynchronously; a non-SUCCESS status moves to the engine list
            // instead of retrying the default.
            tts = TextToSpeech(app) { status -> if (status == TextToSpeech.SUCCESS) onTtsReady() else startEngineFallback() }
        } catch (e: Exception) { Diag.log("TTS 默认引擎构造异常: ${e.message}"); startEngineFallback() }
    }

    /** 枚举本机 TTS 引擎并与预置包名合并去重为候选队列，再逐个尝试绑定 */
    private fun startEngineFallback() {
        // If the query throws, found is empty and only the preset packages are tried.
        val found = try {
            app.packageManager.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
                .map { it.serviceInfo.packageName }.distinct()
        } catch (e: Exception) { emptyList<String>() }
        val presetEngines = listOf("com.miui.voicetts", "com.iflytek.speechsuite",
            "com.xiaomi.mibrain.tts", "com.google.android.tts")
        // distinct keeps first occurrences, so discovered engines come first: found [A, P2] plus
        // presets [P1, P2, P3, P4] gives [A, P2, P1, P3, P4].
        val candidates = (found + presetEngines).distinct()
        Diag.log("TTS 枚举到引擎: ${if (found.isEmpty()) "(空)" else found.joinToString(",")}；候选 ${candidates.size} 个")
        // Clearing drops leftovers from any earlier fallback run.
        engineQueue.clear()
        engineQueue.addAll(candidates)
        if (engineQueue.isNotEmpty()) tryNextEngine() else { ttsReady = false; Diag.log("TTS 本机无任何引擎，语音播报不可用") }
    }

    /** 从 engineQueue 取一个引擎尝试绑定；成功或队列耗尽时停止 */
    private fun tryNextEngine() {
        // Every caller checks that the queue is not empty first, so removeAt(0) has an element to
        // remove.
        val next = engineQueue.removeAt(0)
        Diag.log("TTS 尝试绑定引擎: $next")
        // Releases the previous failed instance before binding the next one.
        try { tts?.shutdown() } catch (e: Exception) {}
        tts = null
        try {
            // The third argument names the engine package; each candidate leaves the queue before
            // it is tried, so each is attempted at most once.
            tts = TextToSpeech(app, { status ->
                if (status == TextToSpeech.SUCCESS) { Diag.log("TTS 引擎 $next 绑定成功"); onTtsReady() }
                else if (engineQueue.isNotEmpty()) tryNextEngine()
                else { ttsReady = false; Diag.log("TTS 全部引擎初始化失败，语音播报不可用") }
            }, next)
        } catch (e: Exception) {
            Diag.log("TTS 引擎 $next 构造异常: ${e.message}")
            // A constructor exception advances the queue synchronously instead of waiting for a
            // callback.
            if (engineQueue.isNotEmpty()) tryNextEngine() else ttsReady = false
        }
    }

    /** tts 就绪后统一配置用途与语言 */
    private fun onTtsReady() {
        // The alarm usage makes speech follow the alarm volume that speak raises.
        tts?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)     // 闹钟用途：借闹钟音量通道
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        ensureChinese()
    }

    /** 确保 TTS 已创建并把语言设为中文（简体不可用时改用通用中文）；缺语音数据时仅首次引导安装。 */
    private fun ensureChinese(): Boolean {
        val engine = tts ?: return false
        if (!ttsDiagLogged) {
            ttsDiagLogged = true
            try {
                val def = android.provider.Settings.Secure.getString(app.contentResolver, "tts_default_synth")
                Diag.log("TTS 默认引擎=${def ?: "?"}")
            } catch (e: Exception) {}
        }
        // 简体中文设置失败（负值）时退回通用中文
        val res = engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
        // Success codes are non-negative; a negative result such as LANG_MISSING_DATA or
        // LANG_NOT_SUPPORTED leads to a retry with generic Chinese, and that second result is used
        // as is.
        val chosen = if (res >= TextToSpeech.LANG_AVAILABLE) res else engine.setLanguage(Locale.CHINESE)
        ttsReady = true // 引擎已就绪
        // Only missing data triggers the prompt; an unsupported language does not.
        if (chosen == TextToSpeech.LANG_MISSING_DATA && !promptedTtsData) {
            promptedTtsData = true // 仅首次引导安装中文语音包，避免反复弹窗
            handler.post {
                // An application context needs FLAG_ACTIVITY_NEW_TASK to start an activity;
                // failures such as having no handler are ignored.
                try { app.startActivity(Intent("android.speech.tts.engine.INSTALL_TTS_DATA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
            }
        }
        return ttsReady
    }

    /**
     * 播报 [text]，朗读完成或出错后回调 [onDone]；提交成功返回 true，TTS 不可用或提交失败返回 false。
     * 播报期间临时把 STREAM_ALARM 音量拉到最大，结束恢复原值。
     */
    fun speak(text: String, onDone: () -> Unit): Boolean {
        if (!ensureChinese()) return false
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A pending value is kept, so speaking again before the last utterance ends still restores
        // the user's volume and not the raised one.
        if (savedAlarmVol < 0) savedAlarmVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
        // Done and error ignore the id; stop skips an earlier utterance that this one flushes, so
        // the raised volume holds for this one.
        val utt = "cd_${System.currentTimeMillis()}"
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Restores the volume on the callback thread, then hands onDone to the main thread.
            override fun onDone(id: String?) { restoreAlarmVol(am); handler.post { onDone.invoke() } }
            override fun onError(id: String?) { restoreAlarmVol(am); handler.post { onDone.invoke() } }
            override fun onStop(id: String?, interrupted: Boolean) { if (id == utt) { restoreAlarmVol(am); handler.post { onDone.invoke() } } }
        })
        // QUEUE_FLUSH drops anything playing or queued; the result is null when tts is null and
        // negative on error.
        val code = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utt)
        if (code != null && code >= 0) { Diag.log("TTS 朗读已提交: $text"); return true }
        Diag.log("TTS 朗读提交失败 code=$code")
        restoreAlarmVol(am) // 提交失败也拉高了闹钟音量，须恢复
        return false
    }

    /** 停止当前朗读 */
    fun stopSpeaking() {
        runCatching { tts?.stop() }
    }

    /** 恢复播报前拉高的闹钟音量（仅一次，避免重复恢复） */
    private fun restoreAlarmVol(am: AudioManager) {
        if (savedAlarmVol >= 0) {
            runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVol, 0) }
            savedAlarmVol = -1
        }
    }

    /** 清理 TTS 引擎；先 stop 再 shutdown，异常均吞掉 */
    fun shutdown() {
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        // After this call speak returns false until init builds an engine again.
        tts = null; ttsReady = false
    }
}
