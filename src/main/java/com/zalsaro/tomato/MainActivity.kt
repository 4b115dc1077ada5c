/*
 * Entry activity: it installs Diag and attaches PomodoroEngine before super.onCreate, asks for
 * notification permission on Android 13+, and shows TomatoApp. It forwards the cmd extra of the
 * first and each later intent to LaunchCmd, and onResume runs an engine tick.
 */
package com.zalsaro.tomato

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Diag 最先安装，早于 attach / Compose。
        Diag.install(this)
        // 绑定播放引擎到本 Context。
        PomodoroEngine.attach(this)
        super.onCreate(savedInstanceState)
        // Android 13+ 发通知前需运行时请求 POST_NOTIFICATIONS。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // The cmd is pushed after the content is set; the StateFlow keeps the value, so a later
        // collector still reads it.
        setContent { TomatoApp() }
        // 取启动 Intent 中的 cmd 命令。
        LaunchCmd.push(intent?.getStringExtra("cmd"))
        Diag.log("MainActivity.onCreate")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent then return this intent, not the launch one.
        setIntent(intent)
        // Pushing a command equal to the current value emits nothing new, since StateFlow skips
        // equal values.
        LaunchCmd.push(intent.getStringExtra("cmd"))
    }

    override fun onResume() {
        super.onResume()
        // 回前台即同步一次。
        PomodoroEngine.tick(this)
    }

}
