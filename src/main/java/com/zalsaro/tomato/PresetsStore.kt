/*
 * Keeps presets as a JSON array of short-keyed objects inside one preferences string. flow decodes
 * that string into Preset lists. save and delete each rewrite the whole array inside an edit
 * block. apply copies a preset back into the current settings through SettingsStore, one setter
 * per field.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

val Context.presetsDs: DataStore<Preferences> by preferencesDataStore(name = "presets")

val K_PRESETS = stringPreferencesKey("presets_json")

/**
 * 预设存储（JSON 数组塞进一个 preferences 字段）。
 */
object PresetsStore {

    fun flow(context: Context): Flow<List<Preset>> = context.presetsDs.data.map { p ->
        val arr = try { JSONArray(p[K_PRESETS] ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Preset>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped. Absent fields take the Preset defaults,
            // and a missing name becomes an empty string.
            val o = arr.optJSONObject(i) ?: continue
            out += Preset(
                name = o.optString("n"),
                workMin = o.optInt("w", 25),
                shortMin = o.optInt("s", 5),
                longMin = o.optInt("l", 15),
                longEvery = o.optInt("e", 4),
                autoStart = o.optBoolean("a", false),
                soundOn = o.optBoolean("so", true),
                vibrateOn = o.optBoolean("v", true),
                speakOn = o.optBoolean("sp", true),
            )
        }
        out
    }

    /** 以当前设置为快照保存预设。同名覆盖。 */
    suspend fun save(context: Context, name: String, s: Settings) {
        // The read, filter and write all happen in one edit transform, so the existing list is
        // read and replaced together.
        context.presetsDs.edit { p ->
            val arr = try { JSONArray(p[K_PRESETS] ?: "[]") } catch (e: Exception) { JSONArray() }
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Removing every entry with this name before appending makes a save replace a
                // same-named preset; the replaced one moves to the end.
                if (o.optString("n") != name) out.put(o)
            }
            val obj = JSONObject().apply {
                put("n", name)
                // These keys must match the ones flow reads.
                put("w", s.workMin); put("s", s.shortMin); put("l", s.longMin)
                put("e", s.longEvery); put("a", s.autoStart)
                put("so", s.soundOn); put("v", s.vibrateOn); put("sp", s.speakOn)
            }
            out.put(obj)
            p[K_PRESETS] = out.toString()
        }
    }

    suspend fun delete(context: Context, name: String) {
        context.presetsDs.edit { p ->
            val arr = try { JSONArray(p[K_PRESETS] ?: "[]") } catch (e: Exception) { JSONArray() }
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // An unknown name leaves the array as it was, except that any non-object entries
                // are dropped.
                if (o.optString("n") != name) out.put(o)
            }
            p[K_PRESETS] = out.toString()
        }
    }

    /** 应用预设 = 把预设的 8 个字段逐个写回当前设置。 */
    suspend fun apply(context: Context, p: Preset) {
        // The fields are written one call at a time, in this order.
        SettingsStore.setWork(context, p.workMin)
        SettingsStore.setShort(context, p.shortMin)
        SettingsStore.setLong(context, p.longMin)
        SettingsStore.setEvery(context, p.longEvery)
        SettingsStore.setAutoStart(context, p.autoStart)
        SettingsStore.setSound(context, p.soundOn)
        SettingsStore.setVibrate(context, p.vibrateOn)
        SettingsStore.setSpeak(context, p.speakOn)
    }
}
