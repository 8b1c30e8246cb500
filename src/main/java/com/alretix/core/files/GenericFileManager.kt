/*
 * Resolves names to files in typed subfolders of one root folder on external storage, building
 * each path from folder, name and extension, such as AlreTix App/AlreTix Audios/clip.aac. Each
 * name-based method creates the subfolder and passes the path through fileInside, which throws
 * IOException for names that leave it. writeStream does all stream copying. Companion helpers add
 * Base64 encoding, media-scanner notification, append-only log files and a recursive size count,
 * and two AsyncTask classes encode a file off the main thread.
 */
package com.alretix.core.files

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.util.Base64
import android.util.Log
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel

class GenericFileManager() {

    companion object {
        const val SEPARATOR = "/"
        private const val ROOT = "AlreTix App"
        const val DIRECTORY_AUDIO = "AlreTix Audios"
        const val DIRECTORY_VIDEO = "AlreTix Videos"
        const val DIRECTORY_IMAGES = "AlreTix Images"
        const val DIRECTORY_GIFS = "AlreTix Gifs"
        const val DIRECTORY_FILE = "AlreTix Files"
        const val ENDPOINT_AUDIOS = ".aac"
        const val ENDPOINT_VIDEOS = ".mp4"
        const val ENDPOINT_IMAGES = ".png"
        const val ENDPOINT_GIFS = ".gif"
        private const val DIRECTORY_LOG = "Log_Dev_only"
        private const val ENDPOINT_LOG = ".txt"

        /**
         * Asks the Android media scanner to index the file so it becomes visible to other apps.
         * The completion callback only logs the scanned path and whether a Uri came back, and scan
         * errors are logged rather than thrown.
         */
        @JvmStatic
        fun notifyFileDownloaded(context: Context, file: File) {
            try {
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null) {
                    s: String?, uri: Uri? ->
                    Log.d("#File", "notifyFileDownloaded: path: ${s ?: ""} ${uri != null}")
                }
            } catch (e: Exception) {
                Log.d("#File", "error in notifyFileDownloaded: $e")
            }
        }

        /**
         * Reads the whole file into one array sized by its length and returns it as Base64 text,
         * which contains line breaks under Base64.DEFAULT. A missing or unreadable file yields an
         * empty string.
         */
        @JvmStatic
        fun encodeBase64Sync(file: File) : String {
            return try {
                val fileInputStreamReader = FileInputStream(file)
                val bytes = ByteArray(file.length().toInt())
                fileInputStreamReader.use { it.read(bytes) }
                val base64File = Base64.encodeToString(bytes, Base64.DEFAULT)
                base64File
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ""
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Appends text and a newline to chat_conv<name>.txt in the log folder, creating the file
         * when absent. FileWriter is opened in append mode, so earlier lines stay.
         */
        @JvmStatic
        fun logWriteChatConvLine(name: String, text: String) {
            val fileLog = GenericFileManager().createFile(DIRECTORY_LOG, "chat_conv${name}", ENDPOINT_LOG, true)
            try {
                val bufferedWriter = BufferedWriter(FileWriter(fileLog, true))
                bufferedWriter.append(text)
                bufferedWriter.newLine()
                bufferedWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Intentionally a no-op.
        @JvmStatic
        fun logPushWriteLine(name: String, text: String) {
        }

        /**
         * Same one-line append as logWriteChatConvLine, but the file is named <name>.txt with no
         * prefix.
         */
        @JvmStatic
        fun errorWriteLine(name: String, text: String) {
            val fileLog = GenericFileManager().createFile(DIRECTORY_LOG, name, ENDPOINT_LOG, true)

            try {
                val bufferedWriter = BufferedWriter(FileWriter(fileLog, true))
                bufferedWriter.append(text)
                bufferedWriter.newLine()
                bufferedWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Sums byte lengths recursively: a folder with files of 10 and 20 bytes plus a subfolder
         * holding 5 bytes gives 35, and a plain file gives its own length. Any exception is
         * swallowed and that level returns 0.
         */
        private fun getFileFolderSize(dir: File): Long {
            var size: Long = 0
            try {
                if (dir.isDirectory) {
                    // Only committed once the whole folder has been measured
                    var folderSize: Long = 0
                    for (file in dir.listFiles()) {
                        if (file.isFile) {
                            folderSize += file.length()
                        } else {
                            folderSize += getFileFolderSize(file)
                        }
                    }
                    size = folderSize
                } else if (dir.isFile) {
                    size += dir.length()
                }
            } catch (e: Exception) {
            }
            return size
        }

        /**
         * Total bytes under the app root folder, subfolders included; returns 0 if resolving or
         * measuring fails.
         */
        @JvmStatic
        fun getRootStorageSize() = try {
            val genericFileManager = GenericFileManager()
            getFileFolderSize(genericFileManager.getApplicationRootStorage())
        } catch (e: Exception) {
            0L
        }

    }

    /**
     * Delegates to writeStream, so the stream is closed and the file overwritten.
     */
    fun fromInputString(inputStream: InputStream, outputFile: File) {
        writeStream(inputStream, outputFile)
    }

    /**
     * Must be executed with at least one file, and only the first is encoded. doInBackground reads
     * and encodes on a worker thread, and onPostExecute hands the text to the callback on the main
     * thread; the text is empty on read errors.
     */
    class Base64EncoderAsyncTask(val callback: Callback<String>): AsyncTask<File, Void, String>() {

        override fun doInBackground(vararg params: File): String {
            val file = params[0]

            return try {
                val fileInputStreamReader = FileInputStream(file)
                val bytes = ByteArray(file.length().toInt())
                fileInputStreamReader.use { it.read(bytes) }
                val base64File = Base64.encodeToString(bytes, Base64.DEFAULT)
                base64File
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ""
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        override fun onPostExecute(result: String) {
            callback.done(result)
        }
    }

    /**
     * Encodes like Base64EncoderAsyncTask, but the callback gets the text paired with the message
     * given at construction, so it knows which message the file belongs to. A null result arrives
     * as an empty string.
     */
    class Base64EncoderAsyncTaskMessage(val message: ChatMessageModel, val callback: Callback<Pair<String, ChatMessageModel>>): AsyncTask<File, Void, String>() {

        override fun doInBackground(vararg params: File): String {
            val file = params[0]

            return try {
                val fileInputStreamReader = FileInputStream(file)
                val bytes = ByteArray(file.length().toInt())
                fileInputStreamReader.use { it.read(bytes) }
                val base64File = Base64.encodeToString(bytes, Base64.DEFAULT)
                base64File
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ""
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        override fun onPostExecute(result: String?) {
            callback.done(Pair(result ?: "", message))
        }
    }

    /**
     * True only for an existing regular file named name plus fileType. The subfolder is created as
     * a side effect, and a name escaping it throws IOException instead of returning false.
     */
    fun existFile(sourceDirectory: String, name: String, fileType: String) : Boolean {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        val file = fileInside(rootDir, SEPARATOR + name + fileType)
        return if (file.isFile && !file.isDirectory) true
        else false
    }

    /**
     * Returns the first entry whose name starts with the prefix, so "clip" matches clip.aac but
     * also clip2.aac. Which match wins follows listFiles order, which is unspecified.
     */
    fun getFileByName(sourceDirectory: String, name: String) : File? {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        val files = rootDir.listFiles()
        for (file in files) {
            if (file.getName().startsWith(name)) {
                return file
            }
        }
        return null
    }

    fun getFileInDownloadsFolder(name: String) : File? {
        // An empty prefix would match every file, so it is rejected up front.
        if (name.isEmpty())
            return null
        val rootDir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        rootDir.mkdirs()
        val files = rootDir.listFiles()
        for (file in files) {
            if (file.getName().startsWith(name)) {
                return file
            }
        }
        return null
    }

    /**
     * JvmName keeps this getter's JVM name apart from getApplicationRootStorage(), whose signature
     * the default getter name would clash with.
     */
    val applicationRootStorage: File @JvmName("applicationRootStorageProperty") get() = getApplicationRootStorage()

    fun getApplicationRootStorage(): File {
        val rootDir = File(Environment.getExternalStorageDirectory(), ROOT)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        return rootDir
    }

    /**
     * Compares canonical paths, so names like "../x" or links that resolve elsewhere raise
     * IOException. The added separator also rejects rootDir itself and siblings sharing its
     * prefix, such as "AlreTix Audios2".
     */
    private fun fileInside(rootDir: File, relativePath: String): File {
        val file = File(rootDir, relativePath)
        val basePath = rootDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw IOException("Invalid file name: $relativePath")
        }
        return file
    }

    /**
     * Without forceCreation only the checked path is returned. With it, an empty file is created
     * if none exists, and an existing file is left untouched.
     */
    fun createFile(sourceDirectory: String, name: String, fileType: String, forceCreation: Boolean) : File {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        val file = fileInside(rootDir, SEPARATOR + name + fileType)
        if (forceCreation && !file.exists())
            file.createNewFile()
        return file
    }

    /**
     * Returns the written file, or null if the name is rejected, creation fails or copying throws.
     */
    fun createFileFromInputStream(directory: String, name: String, endpoint: String, inputStream: InputStream) : File? {
        return try {
            val file = createFile(directory, name, endpoint, true)
            writeStream(inputStream, file)
            file
        } catch (e: Exception) {
            null
        }
    }

    /** Copies the stream into the file, overwriting it, and closes both, also on failure. */
    fun writeStream(inputStream: InputStream, file: File) {
        inputStream.use {
            val output: OutputStream = FileOutputStream(file)
            output.use {
                val buffer = ByteArray(1024)
                // Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte stream is
                // written as 1024, 1024 and 452 bytes.
                var read = inputStream.read(buffer)
                while (read > 0) {
                    output.write(buffer, 0, read)
                    read = inputStream.read(buffer)
                }
                output.flush()
            }
        }
    }

    /**
     * Writes to the public Downloads folder instead of the app root. createNewFile does nothing
     * for an existing file, which writeStream then overwrites. Returns the absolute path, or an
     * empty string on any failure.
     */
    fun createFileFromInputStreamInDownload(name: String, endpoint: String, inputStream: InputStream) : String {
        return try {
            val rootDir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            rootDir.mkdirs()
            val file = fileInside(rootDir, "$SEPARATOR$name$endpoint")
            file.createNewFile()
            writeStream(inputStream, file)
            file.absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the checked path without creating or checking the file; only the subfolder is
     * created.
     */
    fun getFile(sourceDirectory: String, name: String, fileType: String) : File {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        return fileInside(rootDir, SEPARATOR + name + fileType)
    }

    /**
     * Creates the destination if missing, then copies source.size() bytes from position 0 with
     * transferFrom. FileOutputStream truncates the destination first, so no longer old content
     * remains. Any exception during the copy returns false, and both channels are closed in
     * finally.
     */
    fun copyFile(sourceFile: File, destFile: File) : Boolean {
        if (!destFile.exists())
            destFile.createNewFile()

        var source: FileChannel? = null
        var destination: FileChannel? = null
        return try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            destination.transferFrom(source, 0, source.size())
            true
        } catch (e: Exception) {
            false
        } finally {
            source?.close()
            destination?.close()
        }

    }

    /**
     * A file that does not exist counts as deleted and returns true; otherwise the result of
     * File.delete is returned.
     */
    fun deleteFile(sourceDirectory: String, name: String, fileType: String) : Boolean {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        val fileToDelete = fileInside(rootDir, SEPARATOR + name + fileType)
        return if (fileToDelete.exists()) {
            fileToDelete.delete()
        }
        else true
    }

    fun renameFile(originalFile: File, newFile: File) : Boolean {
        return originalFile.renameTo(newFile)
    }

    /**
     * Both names are checked against the same subfolder and keep the same extension, so a file can
     * only be renamed within that folder.
     */
    fun renameFile(sourceDirectory: String, oldName: String, newName: String, fileType: String) : Boolean {
        val rootDir = File(getApplicationRootStorage(), sourceDirectory)
        rootDir.mkdirs()
        val originalFile = fileInside(rootDir, SEPARATOR + oldName + fileType)
        val destFile = fileInside(rootDir, SEPARATOR + newName + fileType)
        return renameFile(originalFile, destFile)
    }
}
