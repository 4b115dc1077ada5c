package com.zalsaro.tomato

import android.content.Context

// 把每天目标设置保存起来
internal suspend fun setGoalSetting(ctx: Context, v: Int) = SettingsStore.setGoal(ctx, v)
