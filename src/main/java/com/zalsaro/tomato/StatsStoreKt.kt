/*
 * Provides a separate process-wide DataStore named stats, kept apart from settings.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.statsDs by preferencesDataStore(name = "stats")
