package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// 选中一个导入的曲目：切换曲目，关闭弹窗并提示
internal fun musicImportPicked(
    ctx: Context,
    imp: Imp,
    showMusicPicker: MutableState<Boolean>,
): () -> Unit =
    {
        MusicService.setTrack(ctx, imp.id)
        showMusicPicker.value = false
        Toast.makeText(ctx, "已选「${imp.name}」", Toast.LENGTH_SHORT).show()
    }
