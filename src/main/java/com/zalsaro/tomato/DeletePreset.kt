/*
 * Deletes a preset from PresetsStore, passing only its name rather than the whole object.
 */
package com.zalsaro.tomato

import android.content.Context

/** 删除预设 */
suspend fun deletePreset(context: Context, preset: Preset) {
    PresetsStore.delete(context, preset.name)
}
