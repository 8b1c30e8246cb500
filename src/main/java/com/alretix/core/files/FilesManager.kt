/*
 * Companion factory functions that return a new manager on every call; images passes its name to
 * that manager's constructor.
 */
package com.alretix.core.files

class FilesManager {
    companion object {
        fun images(name: String): ImagesFileManager = ImagesFileManager(name)
        fun withGifs() : Gif2FileManager = Gif2FileManager()
        fun audios() = AudioFileManager()
        fun videos() = VideoFileManager()
    }
}
