/*
 * Stores one countdown setting, whether to speak, in the countdown preferences DataStore. Reads
 * come as a live flow of snapshots or as a one-shot suspending read of the first value, and writes
 * go through a suspending edit.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object CountdownStore {
    data class Snapshot(
        val speak: Boolean = true
    )

    private val K_SPEAK = booleanPreferencesKey("cd_speak")

    fun flow(ctx: Context): Flow<Snapshot> =
        ctx.cdCfgDs.data.map { p -> Snapshot(speak = p[K_SPEAK] ?: true) }

    suspend fun snapshot(ctx: Context): Snapshot = flow(ctx).first()

    suspend fun setSpeak(ctx: Context, v: Boolean): Preferences =
        ctx.cdCfgDs.edit { it[K_SPEAK] = v }
}
