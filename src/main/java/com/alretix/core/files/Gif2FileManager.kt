/*
 * Manages GIF files in one storage folder, passing a fixed folder and extension to a
 * GenericFileManager for path building, creation, deletion, renaming and existence checks. GIFs
 * reach storage in two ways: a download through ImageLoaderManager in an AsyncTask, copied into
 * the folder in onPostExecute on the main thread, or a direct copy through saveFile. One fixed
 * temporary name is shared, so createTemporalFile, createTemporalFileFromUrl and
 * deleteTemporalFile all act on the same file. loadToImageView shows a stored GIF when one exists,
 * and otherwise downloads and saves it before loading.
 */
package com.alretix.core.files

import android.content.Context
import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import android.widget.ImageView

import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

private const val FILE_FOLDER = "AlreTix Gifs"
private const val FILE_TYPE = ".gif"
private const val LOG_TAG = "#FileGif"

/**
 * Keeps GIFs as "<name>.gif" inside the "AlreTix Gifs" folder of the app root storage. Callers
 * pass bare names, and the extension is always appended here.
 */
class Gif2FileManager {

    private val genericFileManager = GenericFileManager()

    /**
     * Passes forceCreation true with the fixed TEMPORAL_FILE_NAME, so every caller asks for the
     * same name in the folder.
     */
    fun createTemporalFile(): File {
        return createFile(TEMPORAL_FILE_NAME, true)
    }

    fun deleteTemporalFile() {
        genericFileManager.deleteFile(FILE_FOLDER, TEMPORAL_FILE_NAME, FILE_TYPE)
    }

    fun writeTemporalFile(inputStream: InputStream, outputFile: File) {
        genericFileManager.fromInputString(inputStream, outputFile)
    }

    /**
     * dest is created on the calling thread before the download starts. loadAsFileSync runs in
     * doInBackground, and the copy into dest runs in onPostExecute. callback receives dest even
     * when result is null, and in that case nothing is copied into it.
     */
    fun createTemporalFileFromUrl(context: Context, url: String, callback: Callback<File>) {
        val dest = createTemporalFile()
        object : AsyncTask<Void, Void, File>() {
            override fun doInBackground(vararg params: Void?): File? {
                return ImageLoaderManager(context).loadAsFileSync(url)
            }

            override fun onPostExecute(result: File?) {
                if (result != null) {
                    genericFileManager.fromInputString(FileInputStream(result), dest)
                }
                callback.done(dest)
            }
        }.execute()
    }

    /**
     * createFile with forceCreation false supplies the path for name. When a regular file is
     * already there, it is shown directly. Otherwise source is downloaded, saved under name with
     * saveFile, and then loaded.
     */
    fun loadToImageView(context: Context, name: String, source: String, imageView: ImageView, callback: Callback<Boolean>) {
        val file = createFile(name, false)
        if (file.isFile && !file.isDirectory) {
            val imageLoader = ImageLoaderManager(context)
            imageLoader.loadGifInImageViewAsync(file.absolutePath, imageView, object : ImageLoaderManager.OnGifLoaded {
                override fun onSuccess(isCompleted: Boolean) {
                    callback.done(isCompleted)
                }
            })
        } else {
            object : AsyncTask<Void, Void, File>() {
                override fun doInBackground(vararg params: Void?): File? {
                    return ImageLoaderManager(context).loadAsFileSync(source)
                }

                override fun onPostExecute(result: File?) {
                    if (result != null) {
                        // saveFile returns an empty string after an IOException. In that case
                        // nothing is loaded and callback is not called, which also happens when
                        // result is null.
                        val path = saveFile(result, name)
                        if (path.isNotEmpty()) {
                            val loader = ImageLoaderManager(context)
                            loader.loadGifInImageViewAsync(file.absolutePath, imageView, object : ImageLoaderManager.OnGifLoaded {
                                override fun onSuccess(isCompleted: Boolean) {
                                    callback.done(isCompleted)
                                }
                            })
                        }
                    }
                }
            }.execute()

        }
    }

    fun getFile(name: String): File {
        return genericFileManager.getFile(FILE_FOLDER, name, FILE_TYPE)
    }

    /**
     * The folder is created first so both paths sit in an existing directory. For example,
     * originalName "a" resolves to "<root>/AlreTix Gifs/a.gif".
     */
    fun renameGif(originalName: String, newName: String) {
        val folder = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
        folder.mkdirs()
        val oldGif = File(folder, "/" + originalName + FILE_TYPE)
        val newGif = File(folder, "/" + newName + FILE_TYPE)
        genericFileManager.renameFile(oldGif, newGif)
    }

    /**
     * Encoding runs in GenericFileManager's Base64EncoderAsyncTask, so the text arrives through
     * callback and is not returned.
     */
    fun encodeFile(file: File, callback: Callback<String>) {
        GenericFileManager.Base64EncoderAsyncTask(callback).execute(file)
    }

    /**
     * Copies originFile only when the target does not exist yet, so an existing GIF with the same
     * name is kept and its path is returned unchanged. For example, newName "b" gives
     * "<root>/AlreTix Gifs/b.gif". An IOException is logged and becomes an empty string, which
     * callers check with isNotEmpty.
     */
    fun saveFile(originFile: File, newName: String): String {
        return try {
            val fileFilter = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
            fileFilter.mkdirs()
            val imageFile = File(fileFilter, "/" + newName + FILE_TYPE)
            if (!imageFile.exists()) {
                genericFileManager.writeStream(FileInputStream(originFile), imageFile)
            }
            imageFile.absolutePath
        } catch (e: IOException) {
            debugLog(e.toString())
            ""
        }
    }

    fun createFile(name: String, forceCreation: Boolean): File {
        return genericFileManager.createFile(FILE_FOLDER, name, FILE_TYPE, forceCreation)
    }

    fun isGifInStorage(name: String): Boolean = genericFileManager.existFile(FILE_FOLDER, name, FILE_TYPE)

    /**
     * Logs only when AppUtil.isNetworkLogEnabled() returns true.
     */
    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d(LOG_TAG, text)
        }
    }

    companion object {

        /**
         * Shared by the temporary-file methods; FILE_TYPE is added to it when the path is built.
         */
        const val TEMPORAL_FILE_NAME = "temporalGif"

        /**
         * Reads the file into a buffer sized from file.length() and returns Base64 text with the
         * DEFAULT flag, which inserts line breaks. A FileNotFoundException or IOException is
         * printed and yields an empty string.
         */
        fun encodeFileBase64(file: File): String {
            try {
                val fileInputStreamReader = FileInputStream(file)
                val bytes = ByteArray(file.length().toInt())
                fileInputStreamReader.use { it.read(bytes) }
                return Base64.encodeToString(bytes, Base64.DEFAULT)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

    }

}
