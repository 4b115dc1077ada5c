/*
 * Saves the current Settings value under presetName; it suspends, so callers must invoke it from a
 * coroutine.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.State

internal class SavePresetAction(
    private val context: Context,
    private val presetName: String,
    private val settingsState: State<Settings>,
) {
    suspend operator fun invoke() {
        PresetsStore.save(context, presetName, settingsState.value)
    }
}
