package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

// 预设名称输入框内容改了就记下来
internal fun presetNameChanged(
    presetName: MutableState<String>,
): (String) -> Unit = { presetName.value = it }
