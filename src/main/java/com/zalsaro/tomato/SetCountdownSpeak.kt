/*
 * Stores a countdown speak flag in CountdownStore, separate from SettingsStore's own speak flag.
 */
package com.zalsaro.tomato

import android.content.Context

suspend fun setCountdownSpeak(context: Context, enabled: Boolean) {
    CountdownStore.setSpeak(context, enabled)
}
