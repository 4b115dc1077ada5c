/*
 * Switches from settings to the log by closing settings and then opening the log, so both panels
 * are not left open.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class PomodoroOpenLog(
    private val showSettings: MutableState<Boolean>,
    private val showLog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showSettings.value = false; showLog.value = true }
}
