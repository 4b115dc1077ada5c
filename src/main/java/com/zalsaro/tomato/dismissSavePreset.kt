package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

// 关闭保存预设的弹窗
internal fun dismissSavePreset(showSavePreset: MutableState<Boolean>): () -> Unit =
    { showSavePreset.value = false }
