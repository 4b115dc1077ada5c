/*
 * Passes the vibration on/off flag to SettingsStore.setVibrate as a suspending write.
 */
package com.zalsaro.tomato

import android.content.Context

suspend fun setVibrateEnabled(context: Context, enabled: Boolean) {
    SettingsStore.setVibrate(context, enabled)
}
