/*
 * The background music card of the main screen: the current track, play/pause through
 * MusicService, the volume in percent, shuffle, the track picker with the imports (each deleted
 * after a confirm) and the system picker for importing audio files.
 */
package com.zalsaro.tomato

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
internal fun MusicSection(p: Pal) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val playing = MusicState.isPlaying.collectAsState()
    val name by MusicState.trackName.collectAsState()
    // Null until MusicStore first emits; meanwhile the volume shows 50 and shuffle shows off.
    val music by remember { MusicStore.flow(ctx) }.collectAsState(null)
    val imports by remember { ImportStore.flow(ctx) }.collectAsState(emptyList())
    // The slider's percent follows the stored volume (0..1), and is written back when a drag ends.
    val vol = remember(music?.vol) { mutableStateOf((music?.vol ?: 0.5f) * 100f) }
    val showMusicPicker = remember { mutableStateOf(false) }
    // The import waiting for delete confirmation; null means no confirm dialog is shown.
    val confirmDel = remember { mutableStateOf<Imp?>(null) }
    val importing = remember { mutableStateOf(false) }
    // An empty list, as from a cancelled picker, starts nothing; otherwise the flag is raised
    // before the coroutine starts, so the button text changes at once, and the import runs on the
    // main dispatcher with the flag handed to it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) { importing.value = true; scope.launch(Dispatchers.Main) { importPickedAudio(ctx, uris, importing) } }
    }
    Section(p, "轻音乐") {
        Text(name, color = p.txt)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(MusicToggleClick(ctx, playing)) { MusicToggleLabel(p, playing).invoke(this) }
            Btn(p, "选曲") { showMusicPicker.value = true }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("音量 ${vol.value.roundToInt()}%", color = p.txt)
            // Dragging moves only the local percent; the store is written once per gesture, when
            // the drag finishes.
            Slider(vol.value, { vol.value = it }, Modifier.weight(1f), valueRange = 0f..100f,
                onValueChangeFinished = { scope.launch { setMusicVolume(ctx, vol) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("随机播放", color = p.txt, modifier = Modifier.weight(1f))
            // The switch shows the stored flag, so it moves only after setShuffle's write comes
            // back through the flow.
            Switch(music?.shuffle ?: false, { scope.launch { MusicStore.setShuffle(ctx, it) } })
        }
        Btn(p, if (importing.value) "导入中…" else "导入音乐") { picker.launch(arrayOf("audio/*")) }
    }
    if (showMusicPicker.value) AlertDialog(onDismissRequest = dismissMusicPicker(showMusicPicker), containerColor = p.dlg,
        title = { Text("选择曲目", color = p.txt) },
        text = {
            Column {
                // Built-in tracks are listed first, then each import with its own delete button;
                // every pick handler also gets the picker flag.
                MusicService.TRACKS.forEach { t -> TextButton(musicTrackPicked(ctx, t, showMusicPicker)) { TrackNameText(t, p) } }
                imports.forEach { imp ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(musicImportPicked(ctx, imp, showMusicPicker), Modifier.weight(1f)) { ImportLabelText(imp, p) }
                        TextButton({ confirmDel.value = imp }) { Text("删除", color = p.warn) }
                    }
                }
            }
        },
        confirmButton = { TextButton(dismissMusicPicker(showMusicPicker)) { Text("关闭", color = p.icon) } })
    // Shown while an import is pending deletion; the confirm and cancel handlers both receive
    // confirmDel.
    confirmDel.value?.let { imp ->
        Confirm(p, "删除导入", "删除「${imp.name}」？", DeleteImpConfirmAction(imp, scope, ctx, confirmDel), ClearConfirmDel(confirmDel))
    }
}
