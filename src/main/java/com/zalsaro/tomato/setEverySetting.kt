package com.zalsaro.tomato

import android.content.Context

// 把"几轮长休息"设置保存起来
internal suspend fun setEverySetting(ctx: Context, v: Int) = SettingsStore.setEvery(ctx, v)
