/*
 * Declares the preferences DataStore named stopwatch that StopwatchEngine reads and writes through
 * swDs.
 */
@file:JvmName("StopwatchEngineKt")

package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.swDs by preferencesDataStore("stopwatch")
