/*
 * Persists the chosen style id through ThemeStore and suspends until that write returns.
 */
package com.zalsaro.tomato

import android.content.Context

/** 切换主题 */
suspend fun applyTheme(context: Context, id: StyleId) {
    ThemeStore.set(context, id)
}
