package com.zalsaro.tomato

import android.content.Context

// 把当前的长休息设置保存起来
internal suspend fun setLongSetting(ctx: Context, v: Int) = SettingsStore.setLong(ctx, v)
