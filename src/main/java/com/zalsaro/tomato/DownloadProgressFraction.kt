/*
 * Divides dlProgress by 100, so 45 gives 0.45; null throws.
 */
package com.zalsaro.tomato

import androidx.compose.runtime.MutableState

internal class DownloadProgressFraction(
    private val dlProgress: MutableState<Int?>,
) : () -> Float {
    override fun invoke(): Float =
        dlProgress.value!! / 100f
}
