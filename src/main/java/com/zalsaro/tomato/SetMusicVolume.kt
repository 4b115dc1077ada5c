/*
 * Saves the music volume held in Compose state through MusicStore, rescaling it first.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.compose.runtime.MutableState

/** 状态里的音量为百分比，保存时换算为 0..1 */
suspend fun setMusicVolume(context: Context, volState: MutableState<Float>) {
    // A state value of 75 is stored as 0.75; no clamping is applied before saving.
    MusicStore.setVol(context, volState.value / 100f)
}
