/*
 * Keeps a plain-text run log in the app's internal files directory and mirrors each line to
 * logcat. install binds the application context, writes a startup header and chains a default
 * uncaught-exception handler. log and err append timestamped lines, and appendLine trims the file
 * once it passes the size cap. readLog, envInfo and logText assemble the log for display, and copy
 * puts text on the clipboard. Lines logged before bind or install reach only logcat, because
 * appendLine needs the stored context.
 */
package com.zalsaro.tomato

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 运行日志：写到 files/run_log.txt，并装一个全局未捕获异常处理器，
 * 崩溃时把堆栈一起落盘，下次启动仍能看到。
 */
object Diag {

    private const val TAG = "TomatoDiag"

    /** 单个日志文件上限；超过就裁掉最早的 */
    private const val MAX_FILE_BYTES = 256 * 1024

    /** readLog 只展示最后 N 行 */
    private const val MAX_KEEP = 400

    /** 裁剪日志文件时保留的最后 M 行 */
    private const val KEEP_ON_TRIM = 1000

    /**
     * Set by bind; while it is null, appendLine returns without touching the file.
     */
    @Volatile private var appContext: Context? = null

    /** 本次进程内最近一次"错误"文案 */
    @Volatile var lastError: String = ""
        private set

    /** 仅绑 appContext，不做日志写入 */
    fun bind(c: Context) {
        appContext = c.applicationContext
    }

    /**
     * Makes later install calls return early, so the handler is not wrapped around itself a second
     * time.
     */
    @Volatile private var installed = false

    /**
     * 启动时调用一次。绑定 appContext、落一份运行时环境信息、装 UncaughtExceptionHandler。
     */
    fun install(c: Context) {
        if (installed) return
        installed = true
        bind(c)

        log(header(c))

        // The previous handler is kept so the crash still reaches it after logging; if there is
        // none, the process is killed directly.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // 记下崩溃线程和异常，再把堆栈写入日志文件。
                log("!! 崩溃线程=${t.name} :: ${describe(e)}")
                // The stack is appended, so the crash line and the earlier history stay.
                appendLine(stackOf(e))
            } catch (_: Throwable) {
            }
            if (prev != null) {
                prev.uncaughtException(t, e)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    /** 一次性启动头：版本、安装/更新时间、机型。 */
    fun header(c: Context): String {
        val sb = StringBuilder()
        sb.append("===== 盯叮当番茄钟 启动 =====\n")
        try {
            val p = c.packageManager.getPackageInfo(c.packageName, 0)
            sb.append("版本: ").append(p.versionName).append("  build: ")
                .append(p.versionCode).append('\n')
            // Install and update times carry a date, unlike the time-only stamps that log puts on
            // each line.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            sb.append("安装时间: ").append(fmt.format(Date(p.firstInstallTime))).append('\n')
            sb.append("更新时间: ").append(fmt.format(Date(p.lastUpdateTime))).append('\n')
        } catch (e: Throwable) {
            sb.append("版本: 读取失败 ").append(e).append('\n')
        }
        sb.append("机型: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append("  Android ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        return sb.toString()
    }

    private fun stackOf(e: Throwable): String {
        val sw = ByteArrayOutputStream()
        val pw = PrintStream(sw)
        e.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * Gives the class name plus the message when present, e.g. "java.lang.IllegalStateException :
     * boom"; a null message leaves only the class name.
     */
    private fun describe(e: Throwable): String =
        "${e.javaClass.name}${e.message?.let { " : $it" } ?: ""}"

    /** 日志在内部存储的 files 目录下。 */
    private fun logFile(c: Context): File {
        val dir = c.filesDir
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "run_log.txt")
    }

    /** 用 text 覆盖整个日志文件。 */
    private fun dumpFile(c: Context, text: String) {
        try {
            FileOutputStream(logFile(c), false).use { it.write(text.toByteArray()) }
        } catch (_: Throwable) {}
    }

    /** 落盘一行；同时通过 Log.i 镜像到 logcat。 */
    fun log(msg: String) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val line = "$ts  $msg"
        try { Log.i(TAG, line) } catch (_: Throwable) {}
        appendLine(line)
    }

    /** 记下最近一次错误并落一行到日志。 */
    fun err(msg: String) {
        lastError = msg
        log("!! $msg")
    }

    /** 追加一行到本地文件；超过 MAX_FILE_BYTES 时整段裁掉最早部分。 */
    private fun appendLine(line: String) {
        val c = appContext ?: return
        try {
            // Locking on the object keeps the trim and the append together, so concurrent log
            // calls cannot interleave their writes.
            synchronized(this) {
                val f = logFile(c)
                // The size check runs before the append, so the file can exceed MAX_FILE_BYTES by
                // one line until the next call.
                if (f.exists() && f.length() > MAX_FILE_BYTES) {
                    trimLocked(f)
                }
                FileOutputStream(f, true).use {
                    it.write((line + "\n").toByteArray())
                }
            }
        } catch (_: Throwable) {}
    }

    private fun trimLocked(f: File) {
        try {
            // A newline-terminated file splits with a trailing empty element, which is counted
            // among the kept lines and is written back as one blank line.
            val lines = f.readBytes().toString(Charsets.UTF_8).split("\n")
            val keep = lines.takeLast(KEEP_ON_TRIM)
            val sb = StringBuilder()
            sb.append("(日志过长，仅保留最后 $KEEP_ON_TRIM 行)\n")
            keep.forEach { sb.append(it).append('\n') }
            FileOutputStream(f, false).use { it.write(sb.toString().toByteArray()) }
        } catch (_: Throwable) {}
    }

    /** 手动清空日志文件 + 错误字段。 */
    fun clear(c: Context) {
        try {
            dumpFile(
                c,
                "===== 日志已清空 ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())} =====\n"
            )
            // The error is reset before logging, so the new entry follows the cleared banner.
            clearLastError()
            log("日志已清空")
        } catch (_: Throwable) {}
    }

    /** 读取日志内容；超过 MAX_KEEP 行时只返回最后 MAX_KEEP 行。 */
    fun readLog(c: Context): String {
        return try {
            val f = logFile(c)
            // This return exits readLog directly with the placeholder, skipping the rest of the
            // try expression.
            if (!f.exists()) return "（暂无日志）"
            val text = f.readBytes().toString(Charsets.UTF_8)
            val lines = text.split("\n")
            // Counts split elements, including the empty one after a final newline. For example,
            // 400 newline-terminated lines give 401 elements, so the last 400 elements are shown
            // under the notice.
            if (lines.size <= MAX_KEEP) return text
            val sb = StringBuilder()
            sb.append("（仅显示最后 $MAX_KEEP 行）\n")
            lines.subList(lines.size - MAX_KEEP, lines.size).forEach {
                sb.append(it).append('\n')
            }
            sb.toString()
        } catch (e: Throwable) { "（读取失败：$e）" }
    }

    /** 环境摘要：版本与机型。 */
    fun envInfo(c: Context): String {
        val sb = StringBuilder()
        try {
            val p = c.packageManager.getPackageInfo(c.packageName, 0)
            sb.append("版本: ").append(p.versionName).append("  build: ").append(p.versionCode).append('\n')
        } catch (_: Throwable) { sb.append("版本: 读取失败\n") }
        sb.append("机型: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append("  Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        return sb.toString()
    }

    /** 把"环境 + 错误 + 日志"三段拼好。 */
    fun logText(c: Context): String {
        val sb = StringBuilder()
        sb.append(envInfo(c))
        sb.append("\n===== 最近错误 =====\n")
        // lastError is held only in memory, so a placeholder appears when nothing was recorded in
        // this process.
        sb.append(if (lastError.isEmpty()) "（无）" else lastError)
        sb.append("\n\n===== 运行日志 =====\n")
        sb.append(readLog(c))
        return sb.toString()
    }

    /** 写剪切板，失败时忽略。 */
    fun copy(c: Context, text: String) {
        try {
            val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "tomato_log" is only the clip's label; the copied content is text.
            cm.setPrimaryClip(ClipData.newPlainText("tomato_log", text))
        } catch (_: Throwable) {}
    }

    fun clearLastError() {
        lastError = ""
    }
}
