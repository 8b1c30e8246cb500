/*
 * Finds files in external storage whose MIME type matches the extensions a caller has registered,
 * and sorts them by name or by date. Callers chain withExtension and a sort method on the same
 * instance, since each stores its choice in fields and returns this, and then call search. search
 * turns the collected MIME types into an OR selection, queries the MediaStore Files collection
 * with the current sort order, and copies each row into an ExternalStorageFile. Registered
 * extensions stay for later searches, and the last sort call wins.
 */
package com.alretix.util.file

import android.content.ContentResolver
import android.content.Context
import android.provider.MediaStore
import android.webkit.MimeTypeMap

class FileExplorer(private val context: Context) {

    /**
     * Grows in step with extensions, one entry per accepted extension, and is passed as the
     * selection arguments. Two extensions with the same type add that type twice, which only
     * repeats an OR clause.
     */
    private val mimeTypes: MutableList<String> = mutableListOf()
    private val extensions: MutableList<String> = mutableListOf()
    /**
     * Used when no sort method is called: title, descending.
     */
    private var querySortOrder = MediaStore.Files.FileColumns.TITLE + " DESC"

    fun withExtension(extension: String): FileExplorer {
        // Skips extensions already added. An extension that MimeTypeMap doesn't know (null) or
        // maps to an empty type is dropped without notice.
        if (extensions.isEmpty() || !extensions.contains(extension)) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?.run {
                    if (isNotEmpty()) {
                        extensions.add(extension)
                        mimeTypes.add(this)
                    }
                }
        }
        return this
    }

    /**
     * Replaces any earlier sort, date included; true gives "title ASC".
     */
    fun sortByName(wantAscend: Boolean): FileExplorer {
        this.querySortOrder =
            "${MediaStore.Files.FileColumns.TITLE} " + (if (wantAscend) "ASC" else "DESC")
        return this
    }

    fun sortByDate(wantAscend: Boolean): FileExplorer {
        this.querySortOrder =
            "${MediaStore.Files.FileColumns.DATE_MODIFIED} " + (if (wantAscend) "ASC" else "DESC")
        return this
    }

    /**
     * With no accepted extension it returns an empty list without querying. For example, "pdf" and
     * "txt" give the selection "mime_type =? OR mime_type =?" with the arguments application/pdf
     * and text/plain.
     */
    fun search(): List<ExternalStorageFile> {
        val resultList: MutableList<ExternalStorageFile> = mutableListOf()

        if (mimeTypes.isNotEmpty()) {
            val resolver: ContentResolver = context.contentResolver
            val collection = MediaStore.Files.getContentUri("external")
            val projection: Array<String> = arrayOf(
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            )
            // One "mime_type =?" clause per registered MIME type, joined with OR
            val selection: String = mimeTypes.toTypedArray()
                .let { array: Array<String> ->
                    array.indices.joinToString(" OR ") {
                        "${MediaStore.Files.FileColumns.MIME_TYPE} =?"
                    }
                }
            val cursor = resolver.query(
                collection,
                projection,
                selection,
                mimeTypes.toTypedArray(),
                querySortOrder
            )
            // A null cursor or zero rows leaves the result empty.
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    ExternalStorageFile().apply {
                        // The column indexes follow the order of the projection array above.
                        this.name = cursor.getString(0)
                        this.mimeType = cursor.getString(1)
                        this.path = cursor.getString(2)
                        this.size = cursor.getLong(3)
                        this.date = cursor.getLong(4)
                    }.also {
                        resultList.add(it)
                    }
                }
            }
            cursor?.close()
        }
        return resultList
    }

    /**
     * Mutable row holder filled by search; size is in bytes and date is MediaStore's
     * DATE_MODIFIED, which counts seconds since the epoch.
     */
    class ExternalStorageFile {
        var name: String = ""
        var mimeType: String = ""
        var path: String = ""
        var size: Long = 0
        var date: Long = 0
    }
}
