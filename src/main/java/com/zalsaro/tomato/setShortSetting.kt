package com.zalsaro.tomato

import android.content.Context

// 把短休息设置保存起来
internal suspend fun setShortSetting(ctx: Context, v: Int) = SettingsStore.setShort(ctx, v)
