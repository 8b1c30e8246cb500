/*
 * Maps every name to a file with the .aac extension in the audio folder under the app's storage
 * root, and hands each operation to one GenericFileManager. A name that resolves outside that
 * folder makes the path check throw IOException, which only createFileFromInputStream catches.
 */
package com.alretix.core.files

import java.io.File
import java.io.InputStream

class AudioFileManager () {
    private val genericFileManager: GenericFileManager

    companion object {
        const val TEMPORAL_FILE = "temporalAudio"
    }


    init {
        genericFileManager = GenericFileManager()
    }

    /**
     * The name is given without extension, so for "clip" this checks for the regular file
     * clip.aac.
     */
    fun isAudioInStorage(name: String) : Boolean {
        return genericFileManager.existFile(GenericFileManager.DIRECTORY_AUDIO, name, GenericFileManager.ENDPOINT_AUDIOS)
    }

    /**
     * Creates the file or reuses an existing one, overwrites it with the stream's bytes and
     * returns its absolute path. Returns an empty string if any step throws, and the stream is
     * closed either way.
     */
    fun createFileFromInputStream(name: String, inputStream: InputStream) : String {
        return try {
            inputStream.use {
                val file : File = createFile(name, true)
                genericFileManager.writeStream(inputStream, file)
                file.absolutePath
            }
        } catch (e:Exception) {
            ""
        }
    }

    fun getFile(name: String) : File {
        return genericFileManager.getFile(GenericFileManager.DIRECTORY_AUDIO, name, GenericFileManager.ENDPOINT_AUDIOS)
    }

    fun createFile(name: String, forceCreation: Boolean) : File {
        return genericFileManager.createFile(GenericFileManager.DIRECTORY_AUDIO, name, GenericFileManager.ENDPOINT_AUDIOS, forceCreation)
    }

    fun deleteFile(name: String) : Boolean {
        return genericFileManager.deleteFile(GenericFileManager.DIRECTORY_AUDIO, name, GenericFileManager.ENDPOINT_AUDIOS)
    }

    fun copyFile(sourceFile: File, destFile: File) : Boolean {
        return genericFileManager.copyFile(sourceFile, destFile)
    }

    fun renameFile(oldName: String, newName: String) {
        val oldFile = genericFileManager.getFile(GenericFileManager.DIRECTORY_AUDIO, oldName, GenericFileManager.ENDPOINT_AUDIOS)
        val newFile = genericFileManager.getFile(GenericFileManager.DIRECTORY_AUDIO, newName, GenericFileManager.ENDPOINT_AUDIOS)
        genericFileManager.renameFile(oldFile, newFile)
    }

}
