/*
 * Value-change callback that writes the given minutes into cdMin exactly as passed.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class PomodoroSetMinutes(
    private val cdMin: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        cdMin.value = minutes
    }
}
