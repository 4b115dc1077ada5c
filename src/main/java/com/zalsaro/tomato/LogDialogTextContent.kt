/*
 * Shows the log text in small 12sp type inside a vertically scrollable area. It reads the shared
 * text state, so replacing that text recomposes the view.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class LogDialogTextContent(
    private val text: MutableState<String>,
) {
    @Composable
    fun Content() {
        Text(
            text = text.value,
            fontSize = 12.sp,
            modifier = Modifier.verticalScroll(rememberScrollState())
        )
    }
}
