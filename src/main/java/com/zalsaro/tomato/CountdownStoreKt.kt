/*
 * Provides the countdown preferences DataStore, one per process through the delegate, which
 * CountdownStore reads and writes.
 */
@file:JvmName("CountdownStoreKt")

package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.cdCfgDs by preferencesDataStore(name = "countdown")
