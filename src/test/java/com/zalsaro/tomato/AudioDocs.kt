/*
 * Serves test audio as content URIs backed by plain files. setup registers the provider under the
 * audio.docs authority and writes one file per name, and each URI's last segment leads back to its
 * file. query returns only the display name and byte size, openFile returns a read-only
 * descriptor, and the write methods change nothing.
 */
package com.zalsaro.tomato

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/** A documents provider for the tests: content://audio.docs/<name> is a file of that name in cacheDir. */
class AudioDocs : ContentProvider() {
    /**
     * Reads from the context's cacheDir, while setup writes into whatever dir it is given, so the
     * two meet only when callers pass app.cacheDir.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/mpeg"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** Registers the provider and writes an audio file of [size] bytes under each name. */
        fun setup(dir: File, vararg files: Pair<String, Int>): List<Uri> {
            Robolectric.setupContentProvider(AudioDocs::class.java, "audio.docs")
            // Every byte is 1, so a file's length equals its given size; for example, "a.mp3" to
            // 2048 yields a 2048-byte file.
            return files.map { (name, size) -> File(dir, name).writeBytes(ByteArray(size) { 1 }); Uri.parse("content://audio.docs/$name") }
        }
    }
}
