/*
 * Reusable callback that dismisses the delete prompt by nulling confirmDel.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class ClearConfirmDel(private val confirmDel: MutableState<Imp?>) : () -> Unit {
    override fun invoke() { confirmDel.value = null }
}
