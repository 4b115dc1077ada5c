/*
 * App root: reads the chosen style from ThemeStore and the system's dark mode, picks the palette
 * and shows TomatoAppContent with it. While it is shown it alerts on finished phases (PhaseAlert)
 * and runs each launch command, then resets LaunchCmd.pending so the same word can come again.
 * At start it loads the countdown (handing a running one to CountdownService) and the stopwatch.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

@Composable
fun TomatoApp() {
    val ctx = LocalContext.current
    val style by remember { ThemeStore.flow(ctx) }.collectAsState(StyleId.CLASSIC)
    LaunchedEffect(Unit) {
        // 倒计时与秒表各自从存储恢复一次；仍在跑的倒计时交回前台服务。
        CountdownEngine.load(ctx); CountdownService.sync(ctx); StopwatchEngine.load(ctx)
        launch { PhaseAlert.collect(ctx) }
        LaunchCmd.pending.filterNotNull().collect { runLaunchCmd(it); LaunchCmd.pending.value = null }
    }
    TomatoAppContent(palette(style, isSystemInDarkTheme()))
}
