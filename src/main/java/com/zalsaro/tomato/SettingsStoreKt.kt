/*
 * Provides the process-wide settings DataStore that SettingsStore reads and writes.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDs by preferencesDataStore(name = "settings")
