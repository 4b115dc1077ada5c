package com.zalsaro.tomato

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Update's download rules against the stub server: resume with Range/If-Range, and the 5% size tolerance. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val url = System.getProperty("tomato.update.url")!!.replace("version.json", "update.apk")
    private val pkg = File("target/update-stub/www/update.apk")
    private val dir get() = app.getExternalFilesDir("update")!!.apply { mkdirs() }

    /** Leaves a part file (and an ETag) as a cut transfer would, downloads, and gives the progress and the result. */
    private fun download(part: ByteArray, etag: String, size: Long): Pair<List<Int?>, String> {
        File(dir, "update.apk.part").writeBytes(part); File(dir, "update.etag").writeText(etag)
        val prog = mutableListOf<Int?>(); var res: String? = null
        Update.downloadAndInstall(app, url, { res = it }, { res = it }, { prog += it }, size)
        until(20_000) { res != null }
        return prog to res!!
    }

    @Test fun resumesWithRangeAndIfRangeAndToleratesFivePercent() {
        updateStub("start", 2); roomForDownload(app)
        val bytes = pkg.readBytes(); val n = bytes.size.toLong()
        val etag = (URL(url).openConnection() as HttpURLConnection).run { requestMethod = "HEAD"; getHeaderField("ETag") }
        val half = bytes.copyOf(bytes.size / 2)
        // same ETag: the rest comes as 206 and the progress starts at half; the whole file passes the size check
        val resumed = download(half, etag, n)
        assertEquals("安装包校验失败，请重试", resumed.second)
        assertEquals(50, resumed.first.filterNotNull().first { it > 0 })
        // another ETag: If-Range gives the whole file from the start
        val fresh = download(ByteArray(half.size), "\"stale\"", n)
        assertEquals("安装包校验失败，请重试", fresh.second)
        assertTrue(fresh.first.filterNotNull().any { it in 1..49 })
        // a whole part: within 5% of the manifest size it is done (416), beyond 5% it is fetched again
        assertEquals(listOf<Int?>(0, 100), download(bytes, etag, n * 103 / 100).first)
        assertTrue(download(bytes, etag, n * 120 / 100).first.filterNotNull().any { it in 1..99 })
    }

    /** A package left from the update now installed is not installed again: the offered one is downloaded and installed. */
    @Test fun leftoverOfTheInstalledVersionIsDownloadedOver() {
        updateStub("start", 2); roomForDownload(app)
        val pm = shadowOf(app.packageManager); val sig = arrayOf(Signature("0102"))
        pm.getInternalMutablePackageInfo(app.packageName).signatures = sig
        pm.setCanRequestPackageInstalls(true)
        val fin = File(dir, "update.apk").apply { writeBytes(ByteArray(pkg.length().toInt())) }
        pm.setPackageArchiveInfo(fin.path, PackageInfo().apply { packageName = app.packageName; signatures = sig; longVersionCode = 1 })
        var res: String? = null
        Update.downloadAndInstall(app, url, { res = it }, { res = it }, {}, pkg.length())
        until(20_000) { res != null }
        assertEquals("已拉起安装器", res)
        assertTrue(fin.readBytes().contentEquals(pkg.readBytes()))
    }
}
