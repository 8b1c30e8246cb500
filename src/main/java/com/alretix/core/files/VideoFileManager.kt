package com.alretix.core.files

import java.io.File
import java.io.InputStream

private const val FILE_FOLDER = "AlreTix Videos"
private const val FILE_TYPE = ".mp4"

class VideoFileManager {

    private val genericFileManager = GenericFileManager()

    fun isVideoInStorage(name: String): Boolean = genericFileManager.existFile(FILE_FOLDER, name, FILE_TYPE)

    fun createFile(name: String, forceCreation: Boolean): File {
        return genericFileManager.createFile(FILE_FOLDER, name, FILE_TYPE, forceCreation)
    }

    /**
     * Copies the stream into a freshly forced file. Returns null, and leaves no file, if any step
     * throws. inputStream is closed once the copy has started.
     */
    fun createFileFromInputStream(name: String, inputStream: InputStream): File? {
        var resultFile: File? = null
        try {
            resultFile = createFile(name, true)
            genericFileManager.writeStream(inputStream, resultFile)
        } catch (e: Exception) {
            // Any failure while copying yields no file
            resultFile?.delete()
            resultFile = null
        }

        return resultFile
    }

    fun getFile(name: String): File = genericFileManager.getFile(FILE_FOLDER, name, FILE_TYPE)

    fun deleteFile(name: String) {
        genericFileManager.deleteFile(FILE_FOLDER, name, FILE_TYPE)
    }

    /**
     * For example, oldName "a" becomes "<root>/AlreTix Videos/a.mp4". The folder is created
     * first.
     */
    fun renameFile(oldName: String, newName: String) {
        val folder = File(genericFileManager.getApplicationRootStorage(), FILE_FOLDER)
        folder.mkdirs()
        val oldGif = File(folder, "/" + oldName + FILE_TYPE)
        val newGif = File(folder, "/" + newName + FILE_TYPE)
        genericFileManager.renameFile(oldGif, newGif)
    }

}
