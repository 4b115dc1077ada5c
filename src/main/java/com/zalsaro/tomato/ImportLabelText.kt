/*
 * Renders one imported track as a single start-aligned line: its name, then its size as formatted
 * by fmtSize in full-width parentheses.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun RowScope.ImportLabelText(imp: Imp, pal: Pal) {
    // maxLines = 1 keeps long names on one row; extra text is cut off instead of wrapping.
    Text(
        "${imp.name}（${fmtSize(imp.size)}）",
        modifier = Modifier.fillMaxWidth(),
        color = pal.txt,
        textAlign = TextAlign.Start,
        maxLines = 1,
    )
}
