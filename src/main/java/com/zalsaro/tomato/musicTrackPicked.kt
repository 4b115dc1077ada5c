package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// 选中一首内置曲目：切换曲目，关闭弹窗并提示
internal fun musicTrackPicked(
    ctx: Context,
    t: MusicService.Track,
    showMusicPicker: MutableState<Boolean>,
): () -> Unit =
    {
        MusicService.setTrack(ctx, t.id)
        showMusicPicker.value = false
        Toast.makeText(ctx, "已选「${t.name}」", Toast.LENGTH_SHORT).show()
    }
