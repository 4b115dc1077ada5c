/*
 * A process-wide countdown timer that keeps its state in private fields, publishes a Cd snapshot
 * to a StateFlow after each change and saves the fields to a DataStore on user actions. load
 * restores the saved state once per process, and start, pause, reset and setDuration change it.
 * Each of these actions is followed by persist and then emit. tick has to be called repeatedly by
 * the caller to advance the time. A completion event fires once per run, and isAlerting stays true
 * until clearAlert is called.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 进程级共享的倒计时引擎。
 * Context 由各入口显式传入，无全局 lateinit。
 * UI 订阅 StateFlow；持久化到独立 DataStore 以防进程被杀丢时间。
 */
object CountdownEngine {
    /**
     * Immutable snapshot for subscribers; the mutable fields below are the source of truth.
     */
    data class Cd(val remainingMs: Long, val durationMs: Long, val running: Boolean)

    private val _state = MutableStateFlow(Cd(25 * 60_000L, 25 * 60_000L, false))
    val state = _state.asStateFlow()

    /**
     * The single spare buffer slot lets tryEmit in tick succeed without suspending while a
     * collector is slow.
     */
    private val _complete = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val completeEvents = _complete.asSharedFlow()

    private const val DEF_MIN = 25
    private var durationMs = DEF_MIN * 60_000L
    private var remainingMs = durationMs
    private var running = false

    private val K_DUR = longPreferencesKey("cd_dur")
    private val K_REM = longPreferencesKey("cd_rem")
    private val K_RUN = booleanPreferencesKey("cd_run")
    private val K_END = longPreferencesKey("cd_end")
    /**
     * Wall-clock deadline in ms; while running, remaining time is recomputed from it, so irregular
     * tick intervals cause no drift.
     */
    private var endAt = 0L
    private var finishedNotified = false
    private var alerting = false
    fun isAlerting() = alerting

    private var loaded = false

    suspend fun load(ctx: Context) {
        if (loaded) return
        // Set before the read, so a second call made while the first is still suspended also
        // returns at once.
        loaded = true
        val p = ctx.cdDs.data.first()
        durationMs = p[K_DUR] ?: DEF_MIN * 60_000L
        running = p[K_RUN] ?: false
        endAt = p[K_END] ?: 0L
        // Example: endAt is 30 000 ms after now, so remainingMs is 30 000; a past endAt gives 0.
        remainingMs = if (running && endAt > 0) {
            (endAt - System.currentTimeMillis()).coerceAtLeast(0L)
        } else {
            p[K_REM] ?: durationMs
        }
        // A run that expired while the process was gone ends silently: no completion event and no
        // alert.
        if (running && remainingMs <= 0) { running = false; finishedNotified = true; remainingMs = 0L }
        emit()
    }

    suspend fun start(ctx: Context) {
        if (running) return
        // After finishing at 0, start begins a fresh full-length run.
        if (remainingMs <= 0L) remainingMs = durationMs
        endAt = System.currentTimeMillis() + remainingMs
        finishedNotified = false; alerting = false; running = true
        persist(ctx); emit()
    }

    suspend fun pause(ctx: Context) {
        if (!running) return
        remainingMs = (endAt - System.currentTimeMillis()).coerceAtLeast(0L)
        running = false
        persist(ctx); emit()
    }

    suspend fun reset(ctx: Context) {
        running = false; remainingMs = durationMs; finishedNotified = false
        persist(ctx); emit()
    }

    suspend fun setDuration(ctx: Context, min: Int) {
        // Example: 0 becomes 1 minute (60 000 ms), and 200 becomes 180 minutes.
        durationMs = (min.coerceIn(1, 180)) * 60_000L
        // A running countdown keeps its deadline; only the next run uses the new length.
        if (!running) { remainingMs = durationMs; finishedNotified = false }
        persist(ctx); emit()
    }

    /** 按 endAt 推进剩余时间；到点时只在首次触发完成事件并进入提醒状态。 */
    fun tick() {
        if (!running) return
        remainingMs = (endAt - System.currentTimeMillis()).coerceAtLeast(0L)
        if (remainingMs <= 0L) {
            running = false
            // Checking finishedNotified stops repeated ticks at zero from firing again. Emitting
            // state first means collectors see running=false before the event.
            val fire = !finishedNotified
            if (fire) { finishedNotified = true; alerting = true }
            emit()
            if (fire) _complete.tryEmit(Unit)
        } else emit()
    }

    private fun emit() { _state.value = Cd(remainingMs, durationMs, running) }

    private suspend fun persist(ctx: Context) {
        ctx.cdDs.edit {
            it[K_DUR] = durationMs; it[K_REM] = remainingMs
            it[K_RUN] = running; it[K_END] = endAt
        }
    }

    fun clearAlert() { alerting = false }
}

private val Context.cdDs by preferencesDataStore(name = "cd_engine")
