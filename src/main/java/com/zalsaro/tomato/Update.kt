/*
 * Checks a remote JSON manifest for a higher version code and, on request, downloads the APK,
 * verifies it and opens the system installer. Both public entry points run on a shared two-thread
 * pool and deliver every callback through main(), so callers get results on the main thread. A
 * download resumes from a part file using Range plus If-Range with a stored ETag, tries up to
 * MAX_RETRY times, checks the size, renames the part to the final name, then checks package name
 * and signatures before installing. The part file, final file and ETag file are the state carried
 * between attempts and between calls.
 */
package com.zalsaro.tomato

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 应用内自更新（只检查/提示/拉起安装，不静默安装）。
 *
 * version.json：
 * { "versionCode": int, "version": "display", "url": "...", "size": long, "note": "..." }
 *
 *  - newConn 关 UseCaches + Cache-Control/Pragma: no-cache，防陈旧版本清单缓存。
 *  - WakeLock、带尺寸的安装包校验（最小大小 + 与 version.json size 5% 容差）。
 *  - 断点续传（Range + If-Range/ETag）+ 每次重试重新 openConnection + MAX_RETRY；
 *    中断只退避，留 .part 给下次续传。
 */
object Update {
    private val VERSION_URL = System.getProperty("tomato.update.url", "https://updates.example/fqz/app/version.json")

    /**
     * All three names live in updateDir; the part file and ETag file survive failed calls so a
     * later call can resume.
     */
    private const val PART_NAME = "update.apk.part"
    private const val FINAL_NAME = "update.apk"
    private const val ETAG_NAME = "update.etag"
    private const val MAX_RETRY = 3
    /**
     * Fifteen minutes, that is 900,000 ms, after which the timed wake lock lapses even if the
     * download is still running.
     */
    private const val WAKELOCK_MS = 15 * 60 * 1000L

    private val POOL = Executors.newFixedThreadPool(2)

    interface CheckCb {
        fun onNew(ver: String, url: String, note: String, size: Long)
        fun onNone(localVer: String)
        fun onFail(err: String)
    }

    fun localVer(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    private fun localCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // Returns 0 on any failure, so any positive remote versionCode is then offered as an
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    /** versionCode of a downloaded package, 0 when it can't be read. */
    private fun archiveCode(app: Context, f: File): Int = try {
        val pi = app.packageManager.getPackageArchiveInfo(f.path, 0)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    /** 远端 versionCode > 本地才提示更新 */
    fun check(context: Context, cb: CheckCb) {
        val app = context.applicationContext
        POOL.execute {
            try {
                // The timestamp query makes every manifest URL distinct, alongside the no-cache
                // headers set in newConn.
                val raw = httpGet(VERSION_URL + "?t=" + System.currentTimeMillis())
                val j = JSONObject(raw)
                // A missing versionCode reads as 0, which is never greater than a valid local
                // code, so onNone is reported.
                val remoteCode = j.optInt("versionCode", 0)
                val local = localCode(app)
                if (remoteCode > local) {
                    // Missing fields arrive as empty strings and size 0, which downloadAndInstall
                    // treats as an unknown size.
                    main { cb.onNew(j.optString("version"), j.optString("url"), j.optString("note"), j.optLong("size")) }
                } else {
                    main { cb.onNone(localVer(app)) }
                }
            } catch (t: Throwable) {
                val msg = human(t)
                Diag.err("检查更新失败: $msg")
                main { cb.onFail(msg) }
            }
        }
    }

    /**
     * 下载(断点续传+重试) → 校验 → ensureInstallPerm → 安装；回调都在主线程。
     * size = version.json 的 size（<=0 表示未知）。
     */
    fun downloadAndInstall(
        context: Context,
        url: String,
        onOk: (String) -> Unit,
        onFail: (String) -> Unit,
        onProgress: (Int?) -> Unit = {},
        size: Long = -1L,
    ) {
        val app = context.applicationContext
        POOL.execute {
            var wl: PowerManager.WakeLock? = null
            try {
                val dir = updateDir(app); dir.mkdirs()
                val part = File(dir, PART_NAME)
                val fin = File(dir, FINAL_NAME)

                // 终版已在且像个完整包 → 跳过下载，直接确保权限后拉起安装
                if (fin.exists() && fin.length() >= 1_000_000 &&
                    (size <= 0 || pctDiff(fin.length(), size) <= 5) && archiveCode(app, fin) > localCode(app)) {
                    // Reuse an existing final file if it is at least 1,000,000 bytes, within 5% of
                    // the manifest size and newer than this install; for size 20,000,000 a
                    // 19,000,000-byte file gives pctDiff 5 and is accepted. A package already
                    // installed is downloaded over. checkApk deletes and throws on mismatch, so the
                    // next call downloads again.
                    checkApk(app, fin)
                    // If permission is missing the final file is kept, so the next call takes this
                    // shortcut.
                    if (!ensureInstallPerm(app, onFail)) return@execute
                    main { onProgress(100) }
                    install(app, fin)
                    main { onOk("已拉起安装器") }
                    return@execute
                }

                // Needs size plus 20 MB free; skipped when the size is unknown.
                if (size > 0 && !hasSpace(app, size)) {
                    // Integer division: 25,000,000 bytes shows as 23 MB.
                    val mb = size / 1048576
                    main { onFail("本机剩余空间不足（约需 $mb MB），请清理后再试") }
                    return@execute
                }

                val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Not reference counted, so the single release in finally frees it regardless of
                // how many acquire calls happened.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "updater:tomato_apk_dl").apply {
                    setReferenceCounted(false); acquire(WAKELOCK_MS)
                }

                var done = false
                var lastErr: Throwable? = null
                var total = size
                var attempt = 0
                // A null progress value means the percentage is unknown.
                main { onProgress(if (total > 0) 0 else null) }
                while (!done && attempt < MAX_RETRY) {
                    attempt++
                    try {
                        // tryOnce reads the part length itself, so each retry resumes where the
                        // previous attempt stopped.
                        val r = tryOnce(dir, url, part, size) { got, tot ->
                            main { onProgress(if (tot > 0) (got * 100 / tot).coerceIn(0, 100).toInt() else null) }
                        }
                        if (r.total > 0) total = r.total
                        // finished is false only when a 416 reply led tryOnce to delete a
                        // mismatched part; the next loop pass then starts from zero and uses an
                        // attempt.
                        done = r.finished
                    } catch (t: Throwable) {
                        lastErr = t
                        Diag.err("下载中断(第${attempt}次，已下 ${part.length()} 字节): ${human(t)}")
                        // Waits 1.5 s between attempts but not after the last one.
                        if (attempt < MAX_RETRY) try { Thread.sleep(1500) } catch (_: InterruptedException) {}
                    }
                }
                // Reached without an exception only when every attempt ended in a reset, hence the
                // fallback error.
                if (!done) throw (lastErr ?: IllegalStateException("下载失败，请重试"))
                main { onProgress(100) }

                // For example 18,000,000 of 20,000,000 bytes differs by 10% and fails; the part
                // file stays for resuming next time.
                if (total > 0 && pctDiff(part.length(), total) > 5)
                    throw IllegalStateException("下载不完整（已下 ${part.length()} / 应为 $total 字节），请重试")
                if (part.length() < 1_000_000)
                    throw IllegalStateException("下载不完整，请重试")

                fin.delete()
                // If rename fails, copy then delete the part so only the final file remains.
                if (!part.renameTo(fin)) { part.copyTo(fin, overwrite = true); part.delete() }
                // Drop the ETag so the next download starts without If-Range.
                File(dir, ETAG_NAME).delete()

                checkApk(app, fin)
                if (!ensureInstallPerm(app, onFail)) return@execute
                install(app, fin)
                main { onOk("已拉起安装器") }
            } catch (t: Throwable) {
                val msg = human(t)
                Diag.err("下载安装包失败: $msg")
                main { onFail(msg) }
            } finally {
                // Runs on every exit, including the early returns; release errors are ignored.
                wl?.let { try { it.release() } catch (_: Throwable) {} }
            }
        }
    }

    /**
     * finished false asks the caller to start over; total is the best known full size, or not
     * positive when unknown.
     */
    private class TryRes(val finished: Boolean, val total: Long)

    private fun tryOnce(dir: File, url: String, part: File, manifestSize: Long, onProg: (Long, Long) -> Unit): TryRes {
        val resumeAt = part.length()
        val savedEtag = readEtag(dir)
        /**
         * Appends a timestamp as an extra query parameter, using & when the URL already has a
         * query.
         */
        val sep = if (url.contains('?')) '&' else '?'
        val conn = newConn("$url$sep${System.currentTimeMillis()}")
        if (resumeAt > 0) conn.setRequestProperty("Range", "bytes=$resumeAt-")
        /**
         * With If-Range the server sends 206 only if the file still matches this ETag, otherwise a
         * full 200 body.
         */
        if (savedEtag.isNotBlank()) conn.setRequestProperty("If-Range", savedEtag)
        conn.connect()
        val code = conn.responseCode
        val etag = conn.getHeaderField("ETag").orEmpty()

        when (code) {
            // 416 means the requested start is past the file end: near the manifest size it counts
            // as finished, otherwise part and ETag are discarded. With an unknown manifest size it
            // always counts as finished and the later size checks decide.
            416 -> {
                conn.disconnect()
                return if (manifestSize > 0 && pctDiff(part.length(), manifestSize) > 5) {
                    part.delete(); File(dir, ETAG_NAME).delete(); TryRes(false, manifestSize)
                } else TryRes(true, manifestSize)
            }
            200 -> {
                // A full body replaces the partial data; writeEtag deletes the ETag file when the
                // new ETag is blank.
                part.delete(); writeEtag(dir, etag)
                // contentLength is -1 when unknown, falling back to the manifest size.
                val total = conn.contentLength.toLong().takeIf { it > 0 } ?: manifestSize
                return copyStream(conn, part, 0L, total, onProg)
            }
            206 -> {
                // An existing saved ETag is kept; one is recorded only if none was stored.
                if (savedEtag.isBlank()) writeEtag(dir, etag)
                // "bytes 1000-1999/2000" gives 2000; "*" or a missing header falls back to the
                // manifest size.
                val total = parseTotal(conn.getHeaderField("Content-Range")).takeIf { it > 0 } ?: manifestSize
                return copyStream(conn, part, resumeAt, total, onProg)
            }
            else -> { conn.disconnect(); throw IllegalStateException("服务器返回 HTTP $code") }
        }
    }

    /**
     * Appends to the part file and reports only when the whole percentage changes. For base
     * 5,000,000 of 20,000,000 it first reports 25. Reaching end of stream counts as finished;
     * length is checked by the caller.
     */
    private fun copyStream(conn: HttpURLConnection, part: File, base: Long, total: Long, onProg: (Long, Long) -> Unit): TryRes {
        conn.inputStream.use { input ->
            FileOutputStream(part, true).use { out ->
                val buf = ByteArray(64 * 1024); var got = base; var reported = -1
                if (total > 0) { reported = (got * 100 / total).coerceIn(0, 100).toInt(); onProg(got, total) }
                while (true) {
                    val n = input.read(buf); if (n == -1) break
                    out.write(buf, 0, n); got += n
                    if (total > 0) {
                        val pct = (got * 100 / total).coerceIn(0, 100).toInt()
                        if (pct != reported) { reported = pct; onProg(got, total) }
                    }
                }
            }
        }
        return TryRes(true, total)
    }

    /**
     * External app-specific directory, falling back to internal storage when none is available.
     */
    private fun updateDir(app: Context) = app.getExternalFilesDir("update") ?: File(app.filesDir, "update")

    private fun readEtag(dir: File): String = try {
        val f = File(dir, ETAG_NAME); if (f.exists()) f.readText().trim() else ""
    } catch (_: Throwable) { "" }

    private fun writeEtag(dir: File, etag: String) {
        try {
            val f = File(dir, ETAG_NAME)
            if (etag.isNotBlank()) f.writeText(etag) else f.delete()
        } catch (_: Throwable) {}
    }

    private fun parseTotal(contentRange: String?): Long =
        if (contentRange.isNullOrBlank()) -1L else contentRange.substringAfterLast('/').trim().toLongOrNull() ?: -1L

    private fun hasSpace(app: Context, need: Long): Boolean = try {
        // Any case where free space cannot be read counts as enough.
        val dir = app.getExternalFilesDir(null) ?: return true
        val free = StatFs(dir.path).availableBytes
        free > need + 20L * 1048576
    } catch (_: Throwable) { true }

    /**
     * Difference as a whole percentage of the larger value, e.g. 95 vs 100 gives 5; a non-positive
     * input gives 100, which fails every 5% check.
     */
    private fun pctDiff(a: Long, b: Long): Long = if (a <= 0 || b <= 0) 100 else kotlin.math.abs(a - b) * 100 / maxOf(a, b)

    /** 每次重试都重新 openConnection：关 UseCaches + no-cache，防陈旧缓存 */
    private fun newConn(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // Connect timeout 6 s, read timeout 8 s.
        connectTimeout = 6000; readTimeout = 8000
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Pragma", "no-cache")
    }

    private fun httpGet(url: String): String {
        val c = newConn(url)
        val code = c.responseCode
        val ok = code in 200..299
        // The error body is read but discarded; only the status code reaches the exception.
        val s = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (!ok) throw IllegalStateException("服务器返回 HTTP $code")
        return s
    }

    /** 安装包须与本应用同包名、同签名，否则删除并报错 */
    @Suppress("DEPRECATION")
    private fun checkApk(app: Context, f: File) {
        val pm = app.packageManager
        val archive = pm.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNATURES)
        val self = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
        // Signatures compare as sets of char strings; an archive with no signatures is rejected.
        val a = archive?.signatures?.map { it.toCharsString() }?.toSet()
        val s = self.signatures?.map { it.toCharsString() }?.toSet()
        if (archive == null || archive.packageName != app.packageName || a.isNullOrEmpty() || a != s) {
            f.delete()
            throw IllegalStateException("安装包校验失败，请重试")
        }
    }

    private fun install(context: Context, f: File) {
        // The authority must match a FileProvider declared under this exact name.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the application
        // context.
        context.startActivity(i)
    }

    /** 8.0+ 须先授"安装未知应用"；未授予则跳系统开关页并回调提示，返回 false 中止 */
    private fun ensureInstallPerm(app: Context, onFail: (String) -> Unit): Boolean {
        // Below API 26 there is no per-app unknown-sources permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        if (app.packageManager.canRequestPackageInstalls()) return true
        try {
            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:" + app.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(i)
        } catch (_: Exception) {}
        // Posted even if the settings screen could not be opened.
        main { onFail("请先在系统设置中开启「允许安装未知应用」，再点下载并安装") }
        return false
    }

    internal fun main(block: () -> Unit) {
        // Posting keeps callbacks in the order they were queued on the main thread.
        Handler(Looper.getMainLooper()).post(block)
    }

    /** 把常见网络异常译成人话 */
    private fun human(t: Throwable): String = when (t) {
        is UnknownHostException -> "域名解析失败，请检查网络"
        is SocketTimeoutException -> "连接超时，请稍后再试"
        is ConnectException -> "连接被拒绝，服务器可能未启动"
        is FileNotFoundException -> "安装包在服务器上不存在（HTTP 404），请联系开发者确认已上传"
        else -> t.message ?: t.javaClass.simpleName
    }
}
