/*
 * Passes the sound on/off flag to SettingsStore.setSound as a suspending write.
 */
package com.zalsaro.tomato

import android.content.Context

suspend fun setSoundEnabled(context: Context, enabled: Boolean) {
    SettingsStore.setSound(context, enabled)
}
