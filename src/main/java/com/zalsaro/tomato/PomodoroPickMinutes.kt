/*
 * Preset handler that writes its fixed minute value m into cdMin when clicked.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class PomodoroPickMinutes(
    private val m: Int,
    private val cdMin: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        cdMin.value = m
    }
}
