/*
 * Persists music playback preferences (track id, volume, playing flag and shuffle flag) in a
 * Preferences DataStore named "music", reached through a Context extension. Readers either observe
 * flow, which turns the raw preferences into a Snapshot with defaults filled in, or take one value
 * with snapshot. Each suspend setter edits a single key and returns the updated Preferences. No
 * call order is required, because every read supplies defaults for missing keys.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * This delegated property gives one DataStore instance, which every read and write below shares.
 */
private val Context.musicDs by preferencesDataStore(name = "music")

/**
 * 音乐偏好存 DataStore("music")。字段都有默认值：
 *  - 第一次启动没存过 → flow 立刻 emit 默认值
 *  - trackId 默认 bigfish, vol 默认 0.5, isPlaying 默认 false
 */
object MusicStore {
    /** 默认曲目 */
    val DEFAULT_TRACK = "bigfish"

    // These key names are the stored identifiers. Renaming one leaves existing saved values
    // unread, so the default is used instead.
    private val K_TRACK   = stringPreferencesKey("music_track")
    private val K_VOL     = floatPreferencesKey("music_vol")
    private val K_PLAY    = booleanPreferencesKey("music_play")
    private val K_SHUFFLE = booleanPreferencesKey("music_shuffle")

    /** 当前保存的音乐状态 */
    data class Snapshot(
        val trackId: String,
        val vol: Float,
        val isPlaying: Boolean,
        /** 随机播放开关，默认 false（顺序） */
        val shuffle: Boolean = false,
    )

    // Volume is clamped again on read, so a stored 1.7 comes out as 1.0. A new Snapshot is emitted
    // on each DataStore change.
    fun flow(ctx: Context): Flow<Snapshot> = ctx.musicDs.data.map { p ->
        Snapshot(
            trackId = p[K_TRACK] ?: DEFAULT_TRACK,
            vol = (p[K_VOL] ?: 0.5f).coerceIn(0f, 1f),
            isPlaying = p[K_PLAY] ?: false,
            shuffle = p[K_SHUFFLE] ?: false,
        )
    }

    // Suspends until the first emission and returns the current stored state once.
    suspend fun snapshot(ctx: Context): Snapshot = flow(ctx).first()

    suspend fun setTrack(ctx: Context, id: String): Preferences =
        ctx.musicDs.edit { it[K_TRACK] = id }

    // Clamps before writing, so -0.2 is stored as 0.0.
    suspend fun setVol(ctx: Context, v: Float): Preferences =
        ctx.musicDs.edit { it[K_VOL] = v.coerceIn(0f, 1f) }

    suspend fun setPlaying(ctx: Context, on: Boolean): Preferences =
        ctx.musicDs.edit { it[K_PLAY] = on }

    suspend fun setShuffle(ctx: Context, on: Boolean): Preferences =
        ctx.musicDs.edit { it[K_SHUFFLE] = on }
}
