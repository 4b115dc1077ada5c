/*
 * Deletes one Imp in a coroutine, then clears confirmDel to close the prompt and shows a toast
 * without waiting for the deletion.
 */
package com.zalsaro.tomato

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteImpConfirmAction(
    private val imp: Imp, private val scope: CoroutineScope,
    private val context: Context, private val confirmDel: MutableState<Imp?>,
) : () -> Unit {
    override fun invoke() {
        // Captured before launch: whether this Imp's id matches MusicState's current trackId.
        val removingId = MusicState.trackId.value == imp.id
        scope.launch { removeImport(context, imp, removingId) }
        confirmDel.value = null; Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    }
}
