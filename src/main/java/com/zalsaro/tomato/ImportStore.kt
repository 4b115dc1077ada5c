/*
 * Keeps a list of user-imported audio clips by copying picked content URIs into the app's private
 * files directory and recording each clip in one preferences string. importUris and remove take a
 * snapshot of that list, change it in memory, then write the whole list back through save. flow
 * and snapshot read the list back through parse. A clip's file path is rebuilt from its id and
 * ext, so those two fields must never change after import.
 */
package com.zalsaro.tomato

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 导入音乐管理。
 *
 * 存储：clip 文件 = filesDir/music_imports/<id>.<ext>（ext 取自原文件扩展名）；
 * 清单 = DS `imports`，"id\tname\tsize\text" 每行一条。
 */
// 音乐导入数据使用独立的 DataStore。
private val Context.impDs by preferencesDataStore(name = "music_imports")

internal object ImportStore {
    const val DIR = "music_imports"

    private val K_IMPORTS = stringPreferencesKey("imports")

    /** 当前导入音乐清单响应流。 */
    fun flow(ctx: Context): Flow<List<Imp>> = ctx.impDs.data.map { parse(it[K_IMPORTS]) }

    /** 当前导入音乐清单快照。 */
    suspend fun snapshot(ctx: Context): List<Imp> = flow(ctx).first()

    /** 内部 clip 文件句柄。 */
    fun file(ctx: Context, imp: Imp): File = File(File(ctx.filesDir, DIR), "${imp.id}.${imp.ext}")

    /**
     * 把选中的 uri 批量复制进内部存储并入库。同名+同大小视为重复，跳过。
     * 返回 (成功数, 跳过数)。
     */
    suspend fun importUris(ctx: Context, uris: List<Uri>): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // The snapshot is taken once and accepted clips are appended to it, so duplicates within
        // the same batch are also skipped.
        val list = snapshot(ctx).toMutableList()
        var okN = 0
        var skipped = 0
        for (uri in uris) {
            runCatching {
                // queryMeta gives null when the query throws or returns no cursor; an unknown size
                // becomes -1, so same-named clips of unknown size count as duplicates.
                val (rawName, size) = queryMeta(ctx, uri) ?: run { skipped++; return@runCatching }
                val name = sanitize(rawName)
                if (list.any { it.name == name && it.size == size }) { skipped++; return@runCatching }
                // The id is the first eight characters of a random UUID string, which is its
                // leading hex group.
                val id = UUID.randomUUID().toString().take(8)
                val ext = extOf(rawName)
                val dstDir = File(ctx.filesDir, DIR).apply { mkdirs() }
                val dst = File(dstDir, "$id.$ext")
                ctx.contentResolver.openInputStream(uri)?.use { ins ->
                    dst.outputStream().use { outp -> ins.copyTo(outp) }
                } ?: run { skipped++; return@runCatching }
                // An empty copy is deleted and counted as skipped; the stored size is the copied
                // length, not the queried size.
                if (dst.length() <= 0) { dst.delete(); skipped++; return@runCatching }
                list.add(Imp(id, name, dst.length(), ext))
                okN++
            }.onFailure { e -> skipped++; Diag.err("导入音乐失败: $e") }
        }
        // The list is saved once after the loop, even when nothing was added; a failure on one uri
        // only counts it as skipped.
        save(ctx, list)
        Diag.log("导入音乐完成：成功 $okN，跳过 $skipped")
        okN to skipped
    }

    /** 删除一条导入音乐（删 clip 文件 + 清单项）。 */
    suspend fun remove(ctx: Context, id: String) {
        val all = snapshot(ctx)
        // A failed file delete is ignored, and the list entry is still removed.
        all.firstOrNull { it.id == id }?.let { runCatching { file(ctx, it).delete() } }
        save(ctx, all.filter { it.id != id })
        Diag.log("已删除导入音乐 $id")
    }

    // ---------- 持久化（"id\tname\tsize\text\n"）----------

    private suspend fun save(ctx: Context, list: List<Imp>) {
        // Fields are tab-separated and records newline-separated; sanitize, extOf and the UUID id
        // keep both separators out of the fields.
        val raw = list.joinToString("\n") { "${it.id}\t${it.name}\t${it.size}\t${it.ext}" }
        ctx.impDs.edit { it[K_IMPORTS] = raw }
    }

    private fun parse(raw: String?): List<Imp> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("\n").mapNotNull { line ->
            val p = line.split("\t")
            // Lines with fewer than four fields or a non-numeric size are dropped without notice.
            if (p.size < 4) return@mapNotNull null
            Imp(p[0], p[1], p[2].toLongOrNull() ?: return@mapNotNull null, p[3])
        }
    }

    // ---------- 工具 ----------

    /** 解析 uri 的 DISPLAY_NAME + SIZE；拿不到名称则给兜底。 */
    private fun queryMeta(ctx: Context, uri: Uri): Pair<String, Long>? = runCatching {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val nameCol = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeCol = c.getColumnIndex(OpenableColumns.SIZE)
            // On an empty cursor the reads below throw, and runCatching turns that into null.
            c.moveToFirst()
            val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else null
            val size = if (sizeCol >= 0 && !c.isNull(sizeCol)) c.getLong(sizeCol) else -1L
            (if (name.isNullOrBlank()) "未命名音频" else name) to size
        }
    }.getOrNull()

    /** 去掉会破坏分隔符的字符、压缩长度，作规整后的显示名底稿。 */
    private fun sanitize(name: String): String =
        name.replace("\t", " ").replace("\n", " ").trim().take(80).ifEmpty { "未命名音频" }

    /** 取扩展名（小写、限长、仅字母），无则给 "aud"。 */
    private fun extOf(name: String): String {
        // For example, "Song.MP3" gives "mp3", "a.flac2" gives "flac", and "track" with no dot
        // gives "aud".
        val e = name.substringAfterLast('.', "").lowercase()
            .filter { it in 'a'..'z' }.take(4)
        return e.ifEmpty { "aud" }
    }
}
