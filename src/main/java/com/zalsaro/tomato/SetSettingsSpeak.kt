/*
 * Writes the speak flag through SettingsStore.setSpeak and suspends until the call finishes.
 */
package com.zalsaro.tomato

import android.content.Context

/** 在 scope.launch{} 里调用 */
suspend fun setSettingsSpeak(context: Context, enabled: Boolean) {
    SettingsStore.setSpeak(context, enabled)
}
