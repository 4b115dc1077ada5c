/*
 * Click handler that trims the typed preset name and, if anything remains, saves the current
 * settings under it, clears showSavePreset and shows a toast with the name. savePreset does the
 * save; it suspends, so callers must invoke it from a coroutine.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun savePreset(
    context: Context,
    presetName: String,
    settingsState: State<Settings>,
) {
    PresetsStore.save(context, presetName, settingsState.value)
}

internal class SavePresetAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val presetName: MutableState<String>,
    private val settings: State<Settings>,
    private val showSavePreset: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val name = presetName.value.trim()
        if (name.isNotEmpty()) {
            // savePreset runs in a launched coroutine, so the flag is cleared and the toast shown
            // before saving completes.
            scope.launch { savePreset(ctx, name, settings) }
            showSavePreset.value = false
            Toast.makeText(ctx, "已保存预设「$name」", Toast.LENGTH_SHORT).show()
        }
    }
}
