/*
 * Formats a byte count for the import list: B, KB or MB with one decimal.
 */
package com.zalsaro.tomato

import java.util.Locale

internal fun fmtSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
}
