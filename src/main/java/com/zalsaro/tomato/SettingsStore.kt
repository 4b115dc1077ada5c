/*
 * Persists the timer settings in the settings preference store and exposes them as a Settings
 * flow. Reads go through flow, which maps each stored snapshot to a Settings value and fills any
 * missing key with its default. Writes go through the setters, and the integer setters clamp the
 * value to a fixed range before storing it. resetDurations removes the four duration keys so that
 * later reads fall back to their defaults.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object SettingsStore {

    private val K_WORK = intPreferencesKey("work_min")
    private val K_SHORT = intPreferencesKey("short_min")
    private val K_LONG = intPreferencesKey("long_min")
    private val K_EVERY = intPreferencesKey("long_every")
    private val K_AUTO = booleanPreferencesKey("auto_start")
    private val K_SOUND = booleanPreferencesKey("sound_on")
    private val K_VIB = booleanPreferencesKey("vibrate_on")
    private val K_SPEAK = booleanPreferencesKey("speak_on")
    private val K_GOAL = intPreferencesKey("daily_goal")

    /**
     * Emits a new Settings value each time the stored data changes; an absent key yields its
     * default, so a store with no work_min gives workMin 25.
     */
    fun flow(context: Context): Flow<Settings> =
        context.settingsDs.data.map { p ->
            Settings(
                workMin = p[K_WORK] ?: 25,
                shortMin = p[K_SHORT] ?: 5,
                longMin = p[K_LONG] ?: 15,
                longEvery = p[K_EVERY] ?: 4,
                autoStart = p[K_AUTO] ?: false,
                soundOn = p[K_SOUND] ?: true,
                vibrateOn = p[K_VIB] ?: true,
                speakOn = p[K_SPEAK] ?: true,
                dailyGoal = p[K_GOAL] ?: 8,
            )
        }

    /**
     * Out-of-range input is clamped, not rejected: setWork with 200 stores 120, and with 0 stores
     * 1.
     */
    suspend fun setWork(context: Context, v: Int) = setInt(context, K_WORK, v, 1, 120)
    suspend fun setShort(context: Context, v: Int) = setInt(context, K_SHORT, v, 1, 60)
    suspend fun setLong(context: Context, v: Int) = setInt(context, K_LONG, v, 1, 120)
    suspend fun setEvery(context: Context, v: Int) = setInt(context, K_EVERY, v, 2, 8)
    suspend fun setAutoStart(context: Context, v: Boolean) = context.settingsDs.edit { it[K_AUTO] = v }
    suspend fun setSound(context: Context, v: Boolean) = context.settingsDs.edit { it[K_SOUND] = v }
    suspend fun setVibrate(context: Context, v: Boolean) = context.settingsDs.edit { it[K_VIB] = v }
    suspend fun setSpeak(context: Context, v: Boolean) = context.settingsDs.edit { it[K_SPEAK] = v }
    suspend fun setGoal(context: Context, v: Int) = setInt(context, K_GOAL, v, 1, 24)

    /** 恢复番茄钟时长为默认值。 */
    suspend fun resetDurations(context: Context) {
        context.settingsDs.edit {
            // Removing the keys rather than writing values lets flow supply 25, 5, 15 and 4, while
            // autoStart, sound, vibrate, speak and goal keep their stored values.
            it.remove(K_WORK); it.remove(K_SHORT); it.remove(K_LONG); it.remove(K_EVERY)
        }
    }

    private suspend fun setInt(context: Context, key: Preferences.Key<Int>, v: Int, min: Int, max: Int) {
        // coerceIn needs min <= max, and every caller passes such a range.
        context.settingsDs.edit { it[key] = v.coerceIn(min, max) }
    }
}
