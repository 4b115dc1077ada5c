/*
 * Cancel handler that hides the countdown duration dialog without saving anything.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class PomodoroHideCdDur(
    private val showCdDur: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showCdDur.value = false }
}
