/*
 * Callback that resets dlgMsg to the empty string, clearing the message.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class ClearDlgMsg(private val dlgMsg: MutableState<String>) : () -> Unit {
    override fun invoke() { dlgMsg.value = "" }
}
