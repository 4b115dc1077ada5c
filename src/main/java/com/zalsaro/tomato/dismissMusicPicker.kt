package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

// 关闭音乐选择弹窗
internal fun dismissMusicPicker(showMusicPicker: MutableState<Boolean>): () -> Unit =
    { showMusicPicker.value = false }
