/*
 * Keeps one process-wide stopwatch whose elapsed time is the accumulated milliseconds plus, while
 * running, the wall-clock time since the run began. Start, pause and reset update the in-memory
 * fields, write them to the stopwatch DataStore, then publish a fresh Sw snapshot through state.
 * Load overwrites the fields with persisted values once, so changes made before it are replaced.
 * Tick only republishes and persists nothing.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

object StopwatchEngine {
    data class Sw(val ms: Long, val running: Boolean)

    private val _state = MutableStateFlow(Sw(0L, false))
    val state: StateFlow<Sw> = _state.asStateFlow()

    private val K_ACC = longPreferencesKey("sw_acc")
    private val K_RUN = booleanPreferencesKey("sw_run")
    private val K_START = longPreferencesKey("sw_start")

    private var acc = 0L          // ms accumulated before current run
    private var running = false
    private var start = 0L        // currentTimeMillis when run started
    private var loaded = false

    /** Restores the persisted state; later calls do nothing. */
    suspend fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        val p = ctx.swDs.data.first()
        acc = p[K_ACC] ?: 0L
        running = p[K_RUN] ?: false
        start = p[K_START] ?: 0L
        // A running flag with no start time cannot give an elapsed value, so it is treated as
        // stopped.
        if (running && start == 0L) running = false
        emit()
    }

    suspend fun start(ctx: Context) {
        if (running) return
        start = System.currentTimeMillis()
        running = true
        persist(ctx); emit()
    }

    suspend fun pause(ctx: Context) {
        if (!running) return
        // Folds the current run into acc: acc 5000 with start 1000 ms ago becomes 6000.
        acc += System.currentTimeMillis() - start
        running = false; start = 0L
        persist(ctx); emit()
    }

    suspend fun reset(ctx: Context) {
        acc = 0L; start = 0L; running = false
        persist(ctx); emit()
    }

    fun elapsedNow(): Long =
        if (running) acc + (System.currentTimeMillis() - start) else acc

    /** Re-emits the current elapsed value while running. */
    fun tick() { if (running) emit() }

    /**
     * The ms value is computed only when emitted, so state goes stale unless tick keeps being
     * called.
     */
    private fun emit() { _state.value = Sw(elapsedNow(), running) }

    private suspend fun persist(ctx: Context) {
        ctx.swDs.edit { p ->
            p[K_ACC] = acc
            p[K_RUN] = running
            p[K_START] = start
        }
    }
}
