/*
 * Applies a preset through PresetsStore, then shows a short toast naming it.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast

suspend fun applyPreset(context: Context, preset: Preset) {
    PresetsStore.apply(context, preset)
    // The toast shows only after apply returns, so no toast appears if apply throws.
    Toast.makeText(context, "已应用「${preset.name}」", Toast.LENGTH_SHORT).show()
}
