/*
 * Imports the picked audio URIs through ImportStore, then clears the importing flag and toasts the
 * added count, adding the skipped count only when it is above zero.
 */
package com.zalsaro.tomato

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun importPickedAudio(
    ctx: Context,
    uris: List<Uri>,
    importing: MutableState<Boolean>
) {
    val (added, skipped) = ImportStore.importUris(ctx, uris)
    importing.value = false
    val msg = if (skipped > 0) "已导入 $added 首，跳过 $skipped 首" else "已导入 $added 首"
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
