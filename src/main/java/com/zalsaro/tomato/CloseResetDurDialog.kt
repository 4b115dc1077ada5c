/*
 * Dismisses the duration-reset confirmation without resetting, by setting confirmResetDur to
 * false.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class CloseResetDurDialog(
    private val confirmResetDur: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmResetDur.value = false
    }
}
