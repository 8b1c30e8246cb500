/*
 * Loads one PNG, identified by the name given at construction, from its storage folder or else
 * from a URL, and stores a downloaded bitmap in that folder. Calls are chained: source sets the
 * fallback URL, callbackBitmap sets the receiver, and start uses the stored file when it exists.
 * start loads through ImageLoaderManager, saves a freshly downloaded bitmap, and then passes the
 * result to the callback. The other members rename, look up, create and save files in the same
 * folder through a GenericFileManager.
 */
package com.alretix.core.files

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

private const val FILE_FOLDER = "AlreTix Images"
private const val FILE_TYPE = ".png"

/**
 * Builder-style loader for "<name>.png" in "AlreTix Images". callbackBitmap must be set before
 * start(), because callback is lateinit and is read when loading completes.
 */
class ImagesFileManager(val name: String) {

    private val genericFileManager = GenericFileManager()

    private lateinit var callback: Callback<Bitmap>
    /**
     * Empty until source() is called; start() uses it only when no stored file exists.
     */
    private var url = ""

    fun source(url: String): ImagesFileManager {
        this.url = url
        return this
    }

    /**
     * Returns the absolute path when the PNG exists and an empty string otherwise; start treats
     * the empty string as the signal to use url. For example, name "logo" checks "<root>/AlreTix
     * Images/logo.png".
     */
    private fun getFilePath(): String {
        val imageFile = File(genericFileManager.getApplicationRootStorage(), "$FILE_FOLDER/$name$FILE_TYPE")
        return if (imageFile.exists()) {
            imageFile.absolutePath
        } else {
            ""
        }
    }

    fun start(context: Context) {
        val filePath = getFilePath()
        val imageLoaderManager = ImageLoaderManager(context)
        if (filePath.isNotEmpty()) {
            imageLoaderManager.setSource(filePath)
        } else {
            imageLoaderManager.setSource(url)
        }

        // filePath is captured before loading, so only a bitmap that came from url is saved, and
        // an image read from storage is not written back. callback receives the bitmap even when
        // it is null.
        imageLoaderManager.loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
            override fun onLoaded(bitmap: Bitmap?) {
                if (filePath.isEmpty() && bitmap != null) {
                    saveBitmap(bitmap)
                }
                callback.done(bitmap)
            }
        })
    }

    /**
     * Creates the folder and then builds both paths inside it. The result of renameFile is only
     * logged and is not returned.
     */
    fun renameImage(originalName: String, newName: String) {
        val folder = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
        folder.mkdirs()
        val oldImage = File(folder, "/" + originalName + fileType)
        val newImage = File(folder, "/" + newName + fileType)
        val isCompleted = genericFileManager.renameFile(oldImage, newImage)
        debugLog("renameImage: isCompleted is $isCompleted")
    }

    fun getFile(name: String): File {
        return genericFileManager.getFile(FILE_FOLDER, name, FILE_TYPE)
    }

    fun createFile(name: String, forceCreation: Boolean): File {
        return genericFileManager.createFile(FILE_FOLDER, name, FILE_TYPE, forceCreation)
    }

    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d(logTag, text)
        }
    }

    private val logTag: String
        get() = "#ImageMng"

    private val fileType: String
        get() = FILE_TYPE

    /**
     * Writes the bitmap as PNG under the instance name only when no file with that name exists, so
     * the first saved image is kept. PNG is lossless, so Bitmap.compress ignores the quality of
     * 100. A false compress result is only logged, and an IOException is logged and returns an
     * empty string.
     */
    fun saveBitmap(bitmap: Bitmap): String {
        return try {
            val fileFilter = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
            fileFilter.mkdirs()
            val imageFile = File(fileFilter, "/" + name + fileType)
            if (!imageFile.exists()) {
                val outputStream = FileOutputStream(imageFile)
                val operationCompleted = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.close()
                debugLog("operationCompleted = $operationCompleted")
            }
            imageFile.absolutePath
        } catch (e: IOException) {
            debugLog(e.toString())
            ""
        }
    }

    /**
     * Behaves like the one-argument form, but the file name comes from the parameter, which
     * shadows the name property.
     */
    fun saveBitmap(bitmap: Bitmap, name: String): String {
        return try {
            val fileFilter = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
            fileFilter.mkdirs()
            val imageFile = File(fileFilter, "/" + name + fileType)
            if (!imageFile.exists()) {
                val outputStream = FileOutputStream(imageFile)
                val operationCompleted = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.close()
                debugLog("operationCompleted = $operationCompleted")
            }
            imageFile.absolutePath
        } catch (e: IOException) {
            debugLog(e.toString())
            ""
        }
    }

    /**
     * Returns this for chaining, for example
     * ImagesFileManager("x").source(url).callbackBitmap(cb).start(context).
     */
    fun callbackBitmap(callback: Callback<Bitmap>): ImagesFileManager {
        this.callback = callback
        return this
    }

    /**
     * Checks the instance name; the overload below checks any given name in the same folder.
     */
    fun isImageInStorage(): Boolean = genericFileManager.existFile(FILE_FOLDER, name, FILE_TYPE)

    fun isImageInStorage(name: String): Boolean = genericFileManager.existFile(FILE_FOLDER, name, FILE_TYPE)

}
