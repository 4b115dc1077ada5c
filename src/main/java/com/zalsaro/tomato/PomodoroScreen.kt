/*
 * The main screen, drawn with the palette p: the timer section with its main button. Each button
 * calls the first commit's handler objects.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 毫秒 → mm:ss（向上取整到秒）。 */
internal fun mmss(ms: Long): String {
    val s = (ms.coerceAtLeast(0L) + 999) / 1000
    return "%02d:%02d".format(s / 60, s % 60)
}

@Composable
internal fun PomodoroScreen(p: Pal) {
    val ctx = LocalContext.current
    val ui by PomodoroEngine.state.collectAsState()
    // 引擎要求调用方周期性 tick：运行中每秒一次。
    LaunchedEffect(ui.status) {
        while (ui.status == Status.RUNNING) { PomodoroEngine.tick(ctx); delay(1000) }
    }
    Column(
        Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState()).padding(p.pad),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ui.phase.label, color = p.sub, fontSize = p.titleSize.sp)
        Text(mmss(if (ui.status == Status.RUNNING && ui.remainingMs == 0L) ui.phaseMs else ui.remainingMs),
            color = p.txt, fontSize = 64.sp, letterSpacing = p.digitSpacing)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ PomodoroEngine.onMain(ctx) }, shape = RoundedCornerShape(p.btnR),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = p.onAccent)) {
                Text(when (ui.status) { Status.RUNNING -> "暂停"; Status.PAUSED -> "继续"; else -> "开始" })
            }
        }
    }
}
