/*
 * The countdown and stopwatch cards of the main screen. The countdown's time comes from
 * CountdownEngine, which CountdownService ticks; every start, pause and reset syncs the service.
 * The stopwatch is ticked here while it runs and the screen is shown.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 秒表显示：不足一小时 mm:ss.t，否则 h:mm:ss。 */
internal fun swText(ms: Long): String {
    // Whole seconds; with ms = 65432, s = 65 and the result is "01:05.4", the last digit being
    // tenths taken from the leftover 432 ms.
    val s = ms / 1000
    // From s = 3600 up the tenths are dropped: ms = 3725000 gives s = 3725 and "1:02:05".
    return if (s < 3600) "%02d:%02d.%d".format(s / 60, s % 60, (ms % 1000) / 100)
    else "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}

/**
 * Shows the countdown card and, while its flag is set, the duration dialog, whose confirm handler
 * receives the picked minutes through cdMin.
 */
@Composable
internal fun CountdownSection(p: Pal) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is passed to the toggle click and label objects, not its value, so they can
    // read the engine's latest state whenever they run.
    val cd = CountdownEngine.state.collectAsState()
    // remember builds the flow once for this composition; until it emits, a default Snapshot sets
    // the switch.
    val speak by remember { CountdownStore.flow(ctx) }.collectAsState(CountdownStore.Snapshot())
    val showCdDur = remember { mutableStateOf(false) }
    // Minutes picked in the dialog, 25 until changed; it survives recomposition but not a fresh
    // composition of this card.
    val cdMin = remember { mutableStateOf(25) }
    Section(p, "倒计时") {
        Text(mmss(cd.value.remainingMs), color = p.txt, fontSize = 40.sp, letterSpacing = p.digitSpacing)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(CountdownToggleClick(scope, ctx, cd)) { CountdownToggleLabel(p, cd).invoke(this) }
            // Both calls run in one coroutine, so the service is synced only after the engine's
            // reset has returned.
            Btn(p, "重置") { scope.launch { CountdownEngine.reset(ctx); CountdownService.sync(ctx) } }
            OutlinedButton(ShowCountdownDurationClick(showCdDur)) { CountdownDurationLabel(p).invoke(this) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("结束时语音播报", color = p.txt, modifier = Modifier.weight(1f))
            Switch(speak.speak, { scope.launch { setCountdownSpeak(ctx, it) } })
        }
    }
    if (showCdDur.value) AlertDialog(onDismissRequest = PomodoroHideCdDur(showCdDur), containerColor = p.dlg,
        title = { Text("倒计时时长", color = p.txt) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    // Quick picks; each handler gets its minute value and cdMin.
                    listOf(1, 5, 10, 15, 30, 60).forEach { m ->
                        TextButton(PomodoroPickMinutes(m, cdMin)) { with(PomodoroMinuteLabel(m, p)) { Content() } }
                    }
                }
                // Only text that parses as an integer reaches cdMin; anything else, including an
                // emptied field, is dropped, and because the field shows cdMin it goes back to the
                // last number.
                OutlinedTextField("${cdMin.value}", { t -> t.toIntOrNull()?.let(PomodoroSetMinutes(cdMin)) },
                    label = { Text("自定义（分钟）") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        },
        confirmButton = { TextButton(PomodoroStartCountdown(scope, ctx, cdMin, showCdDur)) { Text("确定", color = p.accent) } },
        dismissButton = { TextButton(PomodoroHideCdDur(showCdDur)) { Text("取消", color = p.icon) } })
}

@Composable
internal fun StopwatchSection(p: Pal) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sw = StopwatchEngine.state.collectAsState()
    // Keyed on running: each change restarts the effect, and the loop re-reads the state on every
    // pass, so the 100 ms ticks stop once running turns false or the card leaves composition.
    LaunchedEffect(sw.value.running) {
        while (sw.value.running) { StopwatchEngine.tick(); delay(100) }
    }
    Section(p, "秒表") {
        Text(swText(sw.value.ms), color = p.txt, fontSize = 40.sp, letterSpacing = p.digitSpacing)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(PomodoroToggleStopwatch(scope, ctx, sw)) { StopwatchToggleLabel(p, sw).invoke(this) }
            OutlinedButton(StopwatchResetClick(scope, ctx)) { StopwatchResetLabel(p).invoke(this) }
        }
    }
}
