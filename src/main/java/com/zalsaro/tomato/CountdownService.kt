/*
 * Runs a foreground service that ticks CountdownEngine every 500 ms and, when a countdown
 * completes, alerts with vibration and then speech, a recorded clip or a tone, holding a partial
 * wake lock while running or alerting. onCreate subscribes to the engine's state, to refresh the
 * notification, manage the wake lock and stop itself when idle, and to its completion events,
 * which start onFinish. The alerting flag is the shared state. onFinish sets it; stopAlert (user
 * action, playback done or safety net) or cancelAlertOnly (a new countdown starts) clears it.
 * Callers start or stop the service through sync.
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
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** 自定义倒计时前台服务：倒计时结束后播报回执(TTS/预录语音+提示音+振动)+WakeLock，长播兜底。
 *  仅在 运行中 或 正在播报 时前台化；倒计时未启动且不播报则立即停服。 */
class CountdownService : Service() {

    /**
     * Main-looper handler, like Dispatchers.Main in cs, so tick, safety net, collectors and the
     * alerting flag all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing collector from cancelling the other; onDestroy cancels the
     * scope.
     */
    private val cs = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var wakeLock: PowerManager.WakeLock? = null
    private var tts: TtsSpeaker? = null
    /**
     * True from onFinish until stopAlert or cancelAlertOnly; it picks the notification content and
     * keeps the wake lock held.
     */
    private var alerting = false

    private val tickLoop: Runnable = object : Runnable {
        override fun run() {
            CountdownEngine.tick()
            // Reposts itself every half second until onDestroy removes it.
            handler.postDelayed(this, 500L)
        }
    }
    /**
     * Posted only after speech or the clip starts, as a timeout in case their done callback never
     * arrives.
     */
    private val safetyNetRunnable: Runnable = Runnable {
        if (alerting) stopAlert()
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        tts = TtsSpeaker(applicationContext).also { it.init() }

        // Each state update does these steps in order. A new run first cancels a lingering alert
        // so the wake lock and notification reflect the run. The notification is not rewritten
        // while alerting, so the alert text stays. The service stops once nothing runs and neither
        // this service nor the engine is alerting.
        cs.launch {
            CountdownEngine.state.collect { st ->
                if (st.running && alerting) cancelAlertOnly()
                manageWakeLock(st.running || alerting)
                if (!alerting) nm().notify(NOTIF_TIMER, buildNotif())
                if (!st.running && !alerting && !CountdownEngine.isAlerting()) stopSelf()
            }
        }
        cs.launch { CountdownEngine.completeEvents.collect { onFinish() } }
        handler.post(tickLoop)
        Diag.log("倒计时前台服务启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promoted on every start, including the stop-alert action, because sync uses
        // startForegroundService, which requires startForeground soon after.
        startAsForeground()
        when (intent?.action) {
            A_STOP_ALERT -> stopAlert()
        }
        // START_STICKY lets the system recreate the service, and onCreate then restarts the tick
        // loop and collectors.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tickLoop)
        handler.removeCallbacks(safetyNetRunnable)
        cs.cancel()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        tts?.shutdown(); tts = null
        super.onDestroy()
    }

    /**
     * One lock is created lazily and kept. Because it is not reference counted, repeated acquire
     * calls are undone by a single release.
     */
    private fun manageWakeLock(need: Boolean) {
        if (need) {
            if (wakeLock == null) {
                wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Countdown:alert").apply { setReferenceCounted(false) }
            }
            if (wakeLock?.isHeld != true) wakeLock?.acquire()
        } else {
            wakeLock?.let { if (it.isHeld) it.release() }
        }
    }

    private fun onFinish() {
        alerting = true
        manageWakeLock(true)
        doVibrate()
        nm().notify(NOTIF_TIMER, buildNotif())
        Diag.log("倒计时结束，进入提醒")
        speakFinish()
    }

    /** 结束提醒：语音回执→预录兜底→提示音，语音播报带长播兜底 */
    private fun speakFinish() {
        // Whole minutes, at least 1: 1_500_000 ms gives 25, while 30_000 ms gives 0, raised to 1.
        val mins = (CountdownEngine.state.value.durationMs / 60000L).toInt().coerceAtLeast(1)
        // Blocks the main thread until the stored settings snapshot is read.
        val cfg = runBlocking { CountdownStore.snapshot(applicationContext) }
        if (cfg.speak) {
            val msg = "您设置的" + mins + "分钟倒计时已结束，请注意休息"
            // A null speaker or a false return falls through to the recorded clip.
            val ttsOk = tts?.speak(msg, onDone = { finishAlert() }) ?: false
            if (ttsOk) {
                // Speech gets a 60 s limit before the alert is forced to stop.
                handler.removeCallbacks(safetyNetRunnable); handler.postDelayed(safetyNetRunnable, SAFETY_NET_MS)
                return
            }
            Diag.log("TTS 不可用，改播预录语音")
            // The recorded clip gets a 15 s limit.
            val voiceOk = VoicePlayer.play(applicationContext, R.raw.voice_countdown, onDone = { finishAlert() })
            if (voiceOk) {
                handler.removeCallbacks(safetyNetRunnable); handler.postDelayed(safetyNetRunnable, VOICE_SAFETY_MS)
                return
            }
        }
        // Reached when speech is off or both voice paths failed; the alert ends right after the
        // tone.
        beep(); finishAlert()
    }

    /**
     * The alerting check makes repeated done callbacks and the safety net harmless after the first
     * stop.
     */
    private fun finishAlert() { if (alerting) stopAlert() }

    private fun stopAlert() {
        alerting = false
        handler.removeCallbacks(safetyNetRunnable)
        CountdownEngine.clearAlert()
        tts?.stopSpeaking()
        nm().cancel(NOTIF_TIMER)
        manageWakeLock(false)
        Diag.log("倒计时提醒已停止")
        stopSelf()
    }

    /**
     * Unlike stopAlert, keeps the notification, wake lock and service, since a new countdown is
     * running.
     */
    private fun cancelAlertOnly() {
        alerting = false
        handler.removeCallbacks(safetyNetRunnable)
        CountdownEngine.clearAlert()
        tts?.stopSpeaking()
        Diag.log("新倒计时开始，取消旧提醒")
    }

    @Suppress("DEPRECATION")
    private fun beep() {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            // Tone plays 400 ms and the generator is released 600 ms later. Errors are swallowed
            // so the alert continues.
            tg.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 400)
            handler.postDelayed({ tg.release() }, 600)
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun doVibrate() {
        try {
            // API 31+ gets the vibrator through VibratorManager. Either way it vibrates once for
            // 600 ms.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(600)
            }
        } catch (_: Throwable) {}
    }

    private fun nm(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // ---- 前台服务 / 通知 ----
    private fun startAsForeground() {
        val n = buildNotif()
        // API 34+ needs an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_TIMER, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_TIMER, n)
        }
    }

    private fun buildNotif(): Notification {
        // Request code 0 here and 1 in stopAlertAction keep the two PendingIntents distinct.
        val openPi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val st = CountdownEngine.state.value
        val builder = NotificationCompat.Builder(this, CH_TIMER)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openPi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        when {
            alerting -> builder
                .setContentTitle("⏰ 倒计时结束")
                .setContentText("正在播报提醒，轻触「停止提醒」关闭")
                .addAction(0, "停止提醒", stopAlertAction())
            st.running -> builder
                .setContentTitle("倒计时进行中")
                .setWhen(System.currentTimeMillis() + st.remainingMs)
                .setUsesChronometer(true).setChronometerCountDown(true)
                .setContentText("结束后语音/提示音提醒")
            else -> builder
                .setContentTitle("倒计时已暂停")
                .setContentText(fmt(st.remainingMs) + " · 点开始继续")
        }
        return builder.build()
    }

    private fun stopAlertAction(): PendingIntent =
        PendingIntent.getService(this, 1, Intent(this, CountdownService::class.java).setAction(A_STOP_ALERT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun createChannel() {
        // High importance but silent, because the service plays its own tone and vibration.
        val ch = NotificationChannel(CH_TIMER, "自定义倒计时", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null); enableVibration(false)
        }
        nm().createNotificationChannel(ch)
    }

    /**
     * Rounds up to whole seconds: 61_001 ms gives 62 s, shown as "01:02".
     */
    private fun fmt(ms: Long): String { val s = (ms + 999) / 1000; return "%02d:%02d".format(s / 60, s % 60) }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val A_STOP_ALERT = "cd_stop_alert"
        private const val NOTIF_TIMER = 3001
        private const val SAFETY_NET_MS = 60_000L
        private const val VOICE_SAFETY_MS = 15_000L
        private const val CH_TIMER = "cd_timer"

        /** 仅在 运行中 或 正在播报 时启动前台服务；否则停服务 */
        fun sync(context: Context) {
            val i = Intent(context, CountdownService::class.java)
            if (CountdownEngine.state.value.running || CountdownEngine.isAlerting()) {
                context.startForegroundService(i)
            } else {
                context.stopService(i)
            }
        }
    }
}
