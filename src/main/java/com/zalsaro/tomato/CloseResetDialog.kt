/*
 * Dismisses the reset confirmation by setting confirmReset false, without resetting anything.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class CloseResetDialog(
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmReset.value = false
    }
}
