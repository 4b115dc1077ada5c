/*
 * Click handler that raises the confirm-clear flag so a clear confirmation can appear.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class LogDialogShowConfirm(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmClear.value = true }
}
