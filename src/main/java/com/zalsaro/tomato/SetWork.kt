/*
 * Writes the work duration through SettingsStore.setWork, passing the integer unchanged.
 */
package com.zalsaro.tomato

import android.content.Context

/** 修改工作时长 */
suspend fun setWork(context: Context, work: Int) {
    SettingsStore.setWork(context, work)
}
