/*
 * The settings panel that the main screen opens: durations, switches and the daily goal, the
 * presets, the styles, the run log entry and the update check with its dialogs. Every change goes
 * through the stores' setters and the handlers; the panel keeps only its dialogs' state and the
 * typed preset name.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 一行数字设置：输入即写入，存储端负责夹取范围，框里随后显示存下的值。 */
@Composable
private fun NumberRow(p: Pal, label: String, value: Int, write: suspend (Int) -> Unit) {
    // Each write runs in this row's scope, so typing several digits can launch several writes, one
    // for each number that parses.
    val scope = rememberCoroutineScope()
    // Keyed on the stored value: when a changed value comes back from the store, the typed text is
    // replaced by it; if the stored value stays the same, the typed text stays too.
    var text by remember(value) { mutableStateOf("$value") }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = p.txt, modifier = Modifier.weight(1f))
        // The field always takes what is typed, but only integers are written; "" or "1a" stay on
        // screen and reach no store.
        OutlinedTextField(text, { t -> text = t; t.toIntOrNull()?.let { scope.launch { write(it) } } },
            Modifier.width(96.dp), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    }
}

@Composable
private fun SwitchRow(p: Pal, label: String, on: Boolean, write: suspend (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = p.txt, modifier = Modifier.weight(1f))
        // The switch shows the stored flag, so it flips only after the write comes back through
        // the store's flow.
        Switch(on, { scope.launch { write(it) } },
            colors = SwitchDefaults.colors(checkedTrackColor = p.accent, uncheckedTrackColor = p.track))
    }
}

@Composable
internal fun SettingsPanel(p: Pal, settings: State<Settings>, showLog: MutableState<Boolean>, showSettings: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on each composition of the panel, so every row shows the latest settings that were
    // emitted.
    val s = settings.value
    // CLASSIC is checked until the theme flow emits.
    val style by remember { ThemeStore.flow(ctx) }.collectAsState(StyleId.CLASSIC)
    val presets by remember { PresetsStore.flow(ctx) }.collectAsState(emptyList())
    val confirmResetDur = remember { mutableStateOf(false) }
    val showSavePreset = remember { mutableStateOf(false) }
    val presetName = remember { mutableStateOf("") }
    // Title and text of the update dialog; a non-empty message alone is enough to show it.
    val dlgTitle = remember { mutableStateOf("") }
    val dlgMsg = remember { mutableStateOf("") }
    // When set, the update dialog offers 下载 and passes both parts to StartDownloadAction.
    val dlgDownload = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val showDl = remember { mutableStateOf(false) }
    // Null shows an indeterminate bar, and a number shows a determinate one.
    val dlProgress = remember { mutableStateOf<Int?>(null) }
    Section(p, "设置") {
        NumberRow(p, "专注（分钟）", s.workMin) { setWork(ctx, it) }
        NumberRow(p, "短休息（分钟）", s.shortMin) { setShortSetting(ctx, it) }
        NumberRow(p, "长休息（分钟）", s.longMin) { setLongSetting(ctx, it) }
        NumberRow(p, "每几个番茄长休息", s.longEvery) { setEverySetting(ctx, it) }
        NumberRow(p, "每日目标", s.dailyGoal) { setGoalSetting(ctx, it) }
        // Switch rows write as soon as they are toggled; there is no confirm step.
        SwitchRow(p, "自动开始下一段", s.autoStart) { setAutoStartSetting(ctx, it) }
        SwitchRow(p, "提示音", s.soundOn) { setSoundEnabled(ctx, it) }
        SwitchRow(p, "振动", s.vibrateOn) { setVibrateEnabled(ctx, it) }
        SwitchRow(p, "语音播报", s.speakOn) { setSettingsSpeak(ctx, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn(p, "恢复默认时长") { confirmResetDur.value = true }
            // The name field is emptied each time the dialog opens.
            Btn(p, "保存为预设") { presetName.value = ""; showSavePreset.value = true }
        }
    }
    Section(p, "预设") {
        if (presets.isEmpty()) Text("（暂无预设）", color = p.hint)
        presets.forEach { pr ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the whole row applies the preset on the main dispatcher; the delete
                // button beside it acts without a confirm.
                Column(Modifier.weight(1f).clickable { scope.launch(Dispatchers.Main) { applyPreset(ctx, pr) } }.padding(vertical = 4.dp)) {
                    Text(pr.name, color = p.txt); Text(pr.summary(), color = p.sub)
                }
                TextButton({ scope.launch { deletePreset(ctx, pr) } }) { DeleteButtonLabel(p).invoke(this) }
            }
        }
    }
    Section(p, "风格") {
        StyleId.entries.forEach { st ->
            Column(Modifier.fillMaxWidth().clickable { scope.launch { ThemeSetAction(ctx, st)(this) } }.padding(vertical = 4.dp)) {
                // The check mark and the accent colour mark the stored style.
                Text((if (st == style) "✓ " else "") + st.label, color = if (st == style) p.accent else p.txt)
                Text(st.desc, color = p.sub)
            }
        }
    }
    Section(p, "其他") {
        // The version text is read from Update.localVer on each composition.
        Text("当前版本 v${Update.localVer(ctx)}", color = p.sub)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn(p, "日志", PomodoroOpenLog(showSettings, showLog))
            // The callback gets the three dialog states; the dialog below appears once it sets the
            // message or the download.
            Btn(p, "检查更新") { Update.check(ctx, UpdateCheckCallback(dlgTitle, dlgMsg, dlgDownload)) }
        }
    }
    // The check's result: a new version offers 下载 / 取消, anything else only 关闭.
    val download = dlgDownload.value
    // With a download offer, closing goes through ResetDownloadState, otherwise through
    // ClearDlgMsg; one handler serves outside taps, 关闭 and 取消.
    val close = if (download != null) ResetDownloadState(dlgDownload, dlgMsg) else ClearDlgMsg(dlgMsg)
    // Shown when an offer is pending or a message is set, so an empty message with no offer shows
    // nothing.
    if (download != null || dlgMsg.value.isNotEmpty()) AlertDialog(onDismissRequest = close, containerColor = p.dlg,
        title = { Text(dlgTitle.value, color = p.txt) }, text = { Text(dlgMsg.value, color = p.sub) },
        confirmButton = {
            if (download == null) TextButton(close) { Text("关闭", color = p.icon) }
            else TextButton(StartDownloadAction(ctx, download.first, download.second, dlgDownload, dlgMsg, showDl, dlProgress)) { Text("下载", color = p.accent) }
        },
        dismissButton = { if (download != null) TextButton(close) { Text("取消", color = p.icon) } })
    // Has no buttons; it stays up until showDl is cleared, and its bar follows dlProgress.
    if (showDl.value) AlertDialog(onDismissRequest = EmptyAction, containerColor = p.dlg, confirmButton = {},
        title = { Text("正在下载", color = p.txt) },
        text = {
            if (dlProgress.value != null) LinearProgressIndicator(DownloadProgressFraction(dlProgress), color = p.accent, trackColor = p.track)
            else LinearProgressIndicator(color = p.accent, trackColor = p.track)
        })
    // Confirm and cancel both receive the confirmResetDur flag.
    if (confirmResetDur.value) Confirm(p, "恢复默认时长", "恢复为 25/5/15 分钟、每 4 个番茄长休息？开关不变。",
        ResetDurations(scope, ctx, confirmResetDur), CloseResetDurDialog(confirmResetDur))
    // Save is handed the settings State rather than a copy of its value, along with the typed name
    // and the dialog flag.
    if (showSavePreset.value) AlertDialog(onDismissRequest = dismissSavePreset(showSavePreset), containerColor = p.dlg,
        title = { Text("保存为预设", color = p.txt) },
        text = { OutlinedTextField(presetName.value, presetNameChanged(presetName), label = { Text("预设名称") }, singleLine = true) },
        confirmButton = { TextButton(SavePresetAction(scope, ctx, presetName, settings, showSavePreset)) { Text("保存", color = p.accent) } },
        dismissButton = { TextButton(dismissSavePreset(showSavePreset)) { Text("取消", color = p.icon) } })
}
