/*
 * Click handler that only sets the shared show flag to true; it never clears it.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class ShowCountdownDurationClick(
    private val showCdDurState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCdDurState.value = true
    }
}
