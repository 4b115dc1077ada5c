/*
 * Declares a preferences DataStore named presets, reachable from any Context, and the one string
 * key that holds the stored presets.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

val Context.presetsDs: DataStore<Preferences> by preferencesDataStore(name = "presets")

val K_PRESETS = stringPreferencesKey("presets_json")
