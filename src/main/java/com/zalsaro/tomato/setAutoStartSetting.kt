package com.zalsaro.tomato

import android.content.Context

// 把自动开始设置保存起来
internal suspend fun setAutoStartSetting(ctx: Context, v: Boolean) = SettingsStore.setAutoStart(ctx, v)
