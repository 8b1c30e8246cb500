/*
 * Checks files picked or captured through an activity result and copies streams into the public
 * Downloads directory. For a picked Uri, getMimeType resolves the type and getExtension maps it to
 * an extension, or the video path checks for mp4 instead. The file is then checked against the
 * allowed list, resolved to a filesystem path through FileUtilsVDos.getPath and checked for size.
 * The outcome goes to a FilePicker.OnPickFileListener through one callback, or through none when
 * no Uri or path is found. All members live in the companion, and the class can't be instantiated.
 */
package com.alretix.util.file

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileUtils {

    /**
     * Any constructor call throws IllegalStateException through error, so only companion members
     * can be used.
     */
    init {
        error("Cannot instantiate object of utility class")
    }

    companion object {

        const val MIN_FILE_SIZE = 1

        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes, accepted inclusively by isFileSizeAllowed.
         */
        const val MAX_FILE_SIZE = 20 * 1024 * 1024

        private const val BYTES_IN_KILOBYTES = 1024

        private const val MB = BYTES_IN_KILOBYTES * BYTES_IN_KILOBYTES

        /**
         * Has to contain every extension that getExtension returns for MIME_TYPES_ALLOWED, or an
         * allowed type would be reported as unsupported.
         */
        val FILE_EXTENSION_ALLOWED = listOf("doc", "docx", "txt", "xls", "xlsx", "pdf", "csv")

        val MIME_TYPES_ALLOWED = arrayOf(
            "text/csv",
            "application/pdf",
            "application/msword",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"
        )

        /**
         * A Uri in data takes precedence over the camera Uri. A type outside the allowed list goes
         * through MimeTypeMap and then fails the extension check: "image/jpeg" gives "jpg" and is
         * reported as unsupported.
         */
        fun processAccountDataResult(
            context: Context,
            data: Intent?,
            imageUriFromTakeCamera: Uri,
            listener: FilePicker.OnPickFileListener
        ) {

            var uri: Uri? = imageUriFromTakeCamera

            if (data != null && data.data != null) {
                uri = data.data
            }

            if (uri == null) {
                return
            }

            val mimeType = getMimeType(context, uri)
            val extension = getExtension(mimeType)

            if (!isFileExtensionAllowed(extension)) {
                listener.onPickFileFormatUnsupported()
                return
            }

            val filePath = FileUtilsVDos.getPath(context, uri)
            // When no path can be resolved, the method returns without calling any listener
            // method.
            if (filePath != null) {
                val file = File(filePath)

                // A file of length 0, including one that File.length can't find, is reported as
                // too large because the allowed range starts at 1.
                if (!isFileSizeAllowed(file.length())) {
                    listener.onPickFileTooLarge()
                    return
                }

                listener.onPickFileSuccess(file)
            }
        }

        /**
         * Accepts only MP4. The explicit "video/mp4" check sets "mp4" no matter what MimeTypeMap
         * returns for that type.
         */
        fun processFileResultForVideo(
            context: Context,
            fileUri: Uri,
            listener: FilePicker.OnPickFileListener
        ) {

            val mimeType = getMimeType(context, fileUri)
            var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)

            if (mimeType == "video/mp4") {
                extension = "mp4"
            }

            if (extension != "mp4") {
                listener.onPickFileFormatUnsupported()
                return
            }

            val filePath = FileUtilsVDos.getPath(context, fileUri)
            if (filePath != null) {
                val file = File(filePath)

                if (!isFileSizeAllowed(file.length())) {
                    listener.onPickFileTooLarge()
                    return
                }

                listener.onPickFileSuccess(file)
            }

        }

        /**
         * Writes fileName into Downloads. If a file with that name already exists, it is returned
         * as it is, and inputStream is not read. The output stream is closed in finally, while
         * inputStream is closed only after a copy that finishes.
         */
        @Throws(IOException::class)
        fun saveFile(inputStream: InputStream, fileName: String): File {
            val appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absoluteFile
            val absolutePath = File(appDirectory, fileName)

            if (absolutePath.exists()) {
                return absolutePath
            }

            val fileOutputStream = FileOutputStream(absolutePath)
            try {
                val buffer = ByteArray(1024 * 4)
                var bytesRead: Int
                // read returns -1 at end of stream. Only the bytes filled by this read are
                // written, which can be fewer than the 4 KiB buffer.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead)
                }

                fileOutputStream.flush()
            } finally {
                fileOutputStream.close()
            }
            inputStream.close()
            return absolutePath
        }

        fun isFileExtensionAllowed(extension: String): Boolean {
            return FILE_EXTENSION_ALLOWED.contains(extension)
        }

        /**
         * Returns "" when no type can be found, never null.
         */
        fun getMimeType(context: Context, uri: Uri): String {
            val mimeType: String? = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                //If scheme is a content
                context.contentResolver.getType(uri)
            } else {
                //If scheme is a File
                val path = uri.toString()
                // Uris that aren't content Uris take the extension from their string form.
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(path)
                val tempMimeTypeMap = MimeTypeMap.getSingleton()
                val newMimeType: String =
                    tempMimeTypeMap.getMimeTypeFromExtension(fileExtension) ?: ""
                if (newMimeType.isEmpty()) {
                    // Fall back to the text after the last dot of the whole uri
                    val lastDotPos = path.lastIndexOf(".")
                    // A Uri with no dot has no extension to try and gives "".
                    if (lastDotPos >= 0) {
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(path.substring(lastDotPos + 1))
                            ?: ""
                    } else {
                        ""
                    }
                } else {
                    newMimeType
                }
            }

            return mimeType ?: ""
        }

        /**
         * Allowed types map to fixed extensions first, so they always match
         * FILE_EXTENSION_ALLOWED. Other types fall back to MimeTypeMap, which gives "" for a type
         * it doesn't know.
         */
        fun getExtension(mimeType: String): String {

            if (MIME_TYPES_ALLOWED.contains(mimeType)) {
                when (mimeType) {
                    "application/pdf" -> return "pdf"

                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> return "docx"

                    "text/csv" -> return "csv"

                    "application/vnd.ms-excel" -> return "xls"

                    "text/plain" -> return "txt"

                    "application/msword" -> return "doc"

                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> return "xlsx"
                }
            }

            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
        }

        private fun isFileSizeAllowed(size: Long): Boolean {
            // Both bounds are inclusive: 1 byte up to MAX_FILE_SIZE.
            return (MIN_FILE_SIZE..MAX_FILE_SIZE).contains(size)
        }
    }

}
