/*
 * The main screen, drawn with the palette p: the timer, statistics, countdown, stopwatch and
 * music sections and the settings panel, each a card. Each button calls a handler object; the
 * screen only holds the dialogs' shown flags.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 毫秒 → mm:ss（向上取整到秒）。 */
internal fun mmss(ms: Long): String {
    // Rounds up: 1 ms shows "00:01" and 61001 ms gives (61001 + 999) / 1000 = 62 s, "01:02";
    // negative input is clamped to 0 first.
    val s = (ms.coerceAtLeast(0L) + 999) / 1000
    return "%02d:%02d".format(s / 60, s % 60)
}

/** 一张卡片：标题 + 内容。 */
@Composable
internal fun Section(p: Pal, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside the same Column as the title, so it shares the 8 dp spacing.
    Column(
        Modifier.fillMaxWidth().background(p.card, RoundedCornerShape(p.cardR)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = {
            Text(title, color = p.txt, fontSize = p.titleSize.sp); content()
        })
}

/** 次要按钮：描边、图标色文字。 */
@Composable
internal fun Btn(p: Pal, text: String, onClick: () -> Unit) {
    // Hairline palettes get a 0.5 dp border, the others 1 dp, in the border colour.
    OutlinedButton(onClick, shape = RoundedCornerShape(p.btnR),
        border = BorderStroke(if (p.hairline) 0.5.dp else 1.dp, p.border)) { Text(text, color = p.icon) }
}

/** 确认弹窗：确定 / 取消 各走一个处理器。 */
@Composable
internal fun Confirm(p: Pal, title: String, msg: String, onOk: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside the dialog also runs onCancel, so dismissing it and pressing 取消 do the same
    // thing.
    AlertDialog(onDismissRequest = onCancel, containerColor = p.dlg,
        title = { Text(title, color = p.txt) }, text = { Text(msg, color = p.sub) },
        confirmButton = { TextButton(onOk) { Text("确定", color = p.warn) } },
        dismissButton = { TextButton(onCancel) { Text("取消", color = p.icon) } })
}

@Composable
internal fun PomodoroScreen(p: Pal) {
    val ctx = LocalContext.current
    val ui by PomodoroEngine.state.collectAsState()
    // Kept as a State object because SettingsPanel takes the State itself; a default Settings() is
    // shown until the store emits.
    val settingsState = remember { SettingsStore.flow(ctx) }.collectAsState(Settings())
    val settings by settingsState
    // remember keeps one flow across recompositions; StatsView() is shown until it emits.
    val stats by remember { StatsStore.view(ctx) }.collectAsState(StatsView())
    val scope = rememberCoroutineScope()
    val confirmReset = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showLog = remember { mutableStateOf(false) }
    // 引擎要求调用方周期性 tick：运行中每秒一次。
    LaunchedEffect(ui.status) {
        // The effect restarts on each status change, and the loop re-reads the engine state on
        // every pass, so ticking stops within a second of leaving RUNNING or when the screen
        // leaves composition.
        while (ui.status == Status.RUNNING) { PomodoroEngine.tick(ctx); delay(1000) }
    }
    Column(
        Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState()).padding(p.pad),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Work uses the warning colour and each break its own; the same colour fills the progress
        // bar.
        val phaseColor = when (ui.phase) { Phase.WORK -> p.warn; Phase.SHORT_BREAK -> p.rest; Phase.LONG_BREAK -> p.longRest }
        Text(ui.phase.label, color = phaseColor, fontSize = p.titleSize.sp)
        // While running with exactly 0 remaining, the full phase length is shown instead; for
        // example, phaseMs 1500000 shows "25:00".
        val left = if (ui.status == Status.RUNNING && ui.remainingMs == 0L) ui.phaseMs else ui.remainingMs
        Text(mmss(left), color = p.txt, fontSize = 64.sp, letterSpacing = p.digitSpacing)
        // Progress is the share used: left 750000 of phaseMs 1500000 gives 0.5; a phaseMs of 0
        // gives 0 instead of dividing by zero.
        LinearProgressIndicator({ if (ui.phaseMs > 0) 1f - left.toFloat() / ui.phaseMs else 0f },
            Modifier.fillMaxWidth(), color = phaseColor, trackColor = p.track)
        Text("本轮 ${ui.cycleDone}/${ui.longEvery} · 今日 ${ui.todayCount} 个番茄", color = p.sub)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button({ PomodoroEngine.onMain(ctx) }, shape = RoundedCornerShape(p.btnR),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = p.onAccent)) {
                // Any status other than RUNNING or PAUSED labels the button 开始; every click goes
                // to onMain.
                Text(when (ui.status) { Status.RUNNING -> "暂停"; Status.PAUSED -> "继续"; else -> "开始" })
            }
            Btn(p, "重置", PomodoroResetClick)
            Btn(p, "跳过", PomodoroSkipClick)
            // Only breaks offer the button; extendBreak receives the minutes.
            if (ui.phase != Phase.WORK) Btn(p, "+5 分钟") { PomodoroEngine.extendBreak(5) }
        }
        StatsSection(p, stats, settings.dailyGoal, confirmReset)
        CountdownSection(p)
        StopwatchSection(p)
        MusicSection(p)
        Btn(p, if (showSettings.value) "收起设置" else "设置") { showSettings.value = !showSettings.value }
        // The panel gets the settings State itself plus the showLog and showSettings flags.
        if (showSettings.value) SettingsPanel(p, settingsState, showLog, showSettings)
    }
    // Confirm and cancel go to handler objects that share the confirmReset flag.
    if (confirmReset.value) Confirm(p, "重置今日", "把今天的番茄数清零？累计不变。",
        ResetTodayStats(scope, ctx, confirmReset), CloseResetDialog(confirmReset))
    if (showLog.value) LogDialog(p, showLog)
}

@Composable
private fun StatsSection(p: Pal, s: StatsView, goal: Int, confirmReset: MutableState<Boolean>) {
    Section(p, "统计") {
        Text("今日 ${s.today} / 目标 $goal", color = p.txt)
        Text("本周 ${s.week} · 本月 ${s.month} · 累计 ${s.total}", color = p.sub)
        Text("连续 ${s.streak} 天 · 最佳单日 ${s.best} · 活跃 ${s.activeDays} 天", color = p.sub)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            s.last7.forEach { d ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Days with no count fall back to the hint colour.
                    Text("${d.count}", color = if (d.count > 0) p.txt else p.hint)
                    // Shows the fifth and sixth characters of ymd, a slash, then the rest; ymd
                    // needs at least six characters or substring throws.
                    Text(d.ymd.substring(4, 6) + "/" + d.ymd.substring(6), color = p.hint, fontSize = 11.sp)
                }
            }
        }
        // Only raises the flag; the reset itself waits for the confirm dialog in PomodoroScreen.
        Btn(p, "重置今日") { confirmReset.value = true }
    }
}
