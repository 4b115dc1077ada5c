/*
 * Dismiss handler that lowers the confirm-clear flag, hiding the confirmation without clearing
 * anything.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class LogDialogDismissConfirm(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmClear.value = false }
}
