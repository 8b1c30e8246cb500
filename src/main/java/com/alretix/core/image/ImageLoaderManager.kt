/*
 * Wraps Glide behind a reusable builder: setter calls store a source (byte array or path string),
 * a placeholder and error resource, a center-crop flag and a square size in fields, and each load
 * method turns that state into a new request. Options are rebuilt from the fields on every load,
 * so setters must run before the load they should affect, and they keep affecting later loads on
 * the same instance. Async bitmap loads report through OnImageLoaded, with null on failure or
 * clearing. GIFs go straight into an ImageView and report through OnGifLoaded. The synchronous
 * methods block and return null on any exception.
 */
package com.alretix.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.alretix.util.AppUtil
import java.io.File

class ImageLoaderManager(private val context: Context) {

    /**
     * The byte source and the path source are kept separately, and only isSourceByteArray decides
     * which one a load uses, so calling the other setSource overload leaves the old value in place
     * but ignored.
     */
    private var sourceByteArray = byteArrayOf()
    private var sourcePath = ""
    private var isSourceByteArray = false

    private var defaultResIdImage: Int = 0
    private var isCenterCrop = false

    /**
     * -1 means no size is requested. Only loadImageSync reads this field, passing it as both width
     * and height to submit, so 200 asks Glide for a 200x200 bitmap.
     */
    private var squareSize = -1

    /**
     * Установка изображения по умолчанию
     */
    fun setDefaultImage(resId: Int): ImageLoaderManager {
        this.defaultResIdImage = resId
        return this
    }

    /**
     * Read when options are built, adding centerCrop on top of the default placeholder and error
     * image.
     */
    fun setCenterCrop(isCenterCrop: Boolean): ImageLoaderManager {
        this.isCenterCrop = isCenterCrop
        return this
    }

    fun setSquareSize(squareSize: Int): ImageLoaderManager {

        this.squareSize = squareSize
        return this
    }

    /**
     * Установка в качестве источника ByteArray
     */
    fun setSource(byteArray: ByteArray): ImageLoaderManager {
        sourceByteArray = byteArray
        isSourceByteArray = true
        return this
    }

    /**
     * isCompleted is true when the GIF resource is ready and false when the load failed.
     */
    fun interface OnGifLoaded {
        fun onSuccess(isCompleted: Boolean)
    }

    /**
     * Установка в качестве источника path (String)
     */
    fun setSource(path: String): ImageLoaderManager {
        sourcePath = path
        isSourceByteArray = false
        return this
    }

    /**
     * Builds a bitmap request from the current source and hands the decoded bitmap to the
     * callback. The no-argument CustomTarget asks Glide for the original image size.
     */
    fun loadImageAsync(onImageLoaded: OnImageLoaded) {
        val options = createRequestOptions()

        val glideRequest = Glide.with(context)
            .setDefaultRequestOptions(options)
            .asBitmap()

        if (isSourceByteArray) {
            glideRequest.load(sourceByteArray)
        } else {
            glideRequest.load(sourcePath)
        }

        glideRequest.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                onImageLoaded.onLoaded(resource)
            }

            // Ready, failed and cleared events reach the callback; null here means the target was
            // cleared.
            override fun onLoadCleared(placeholder: Drawable?) {
                onImageLoaded.onLoaded(null)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                onImageLoaded.onLoaded(null)
            }
        })
    }

    /**
     * Follows the same flow as loadImageAsync, but applies circleCropTransform after the shared
     * options, so the result is cropped to a circle.
     */
    fun loadImageAsyncRounded(onImageLoaded: OnImageLoaded) {
        val options = createRequestOptions()

        val glideRequest = Glide.with(context)
            .setDefaultRequestOptions(options)
            .asBitmap()

        if (isSourceByteArray) {
            glideRequest.load(sourceByteArray)
        } else {
            glideRequest.load(sourcePath)
        }

        glideRequest.apply(RequestOptions.circleCropTransform())
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    onImageLoaded.onLoaded(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    onImageLoaded.onLoaded(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    onImageLoaded.onLoaded(null)
                }
            })
    }

    /**
     * Runs an already decoded bitmap through the same pipeline just to circle-crop it. The stored
     * source fields are ignored here, while the placeholder and center-crop settings still apply.
     */
    fun loadBitmapRounded(bitmap: Bitmap, onImageLoaded: OnImageLoaded) {
        val options = createRequestOptions()

        val glideRequest = Glide.with(context)
            .setDefaultRequestOptions(options)
            .asBitmap()

        glideRequest.load(bitmap).apply(RequestOptions.circleCropTransform())
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    onImageLoaded.onLoaded(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    onImageLoaded.onLoaded(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    onImageLoaded.onLoaded(null)
                }
            })
    }

    fun loadImageAsyncWithFitCenter(onImageLoaded: OnImageLoaded) {
        // Adds centerInside to the shared options, which scales the image down to fit the
        // requested bounds without cropping it.
        val options = createRequestOptions().centerInside() as RequestOptions

        val glideRequest = Glide.with(context)
            .setDefaultRequestOptions(options)
            .asBitmap()

        if (isSourceByteArray) {
            glideRequest.load(sourceByteArray)

        } else {
            glideRequest.load(sourcePath)
        }

        glideRequest.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                onImageLoaded.onLoaded(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                onImageLoaded.onLoaded(null)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                onImageLoaded.onLoaded(null)
            }
        })
    }

    /**
     * Blocks the calling thread until Glide finishes. Every exception, including a failed load or
     * an interruption, becomes null.
     */
    fun loadImageSync(): Bitmap? {
        try {
            val options = createRequestOptions()

            val glideRequest = Glide.with(context)
                .setDefaultRequestOptions(options)
                .asBitmap()

            if (isSourceByteArray) {
                glideRequest.load(sourceByteArray)
            } else if (sourcePath.trim().isNotEmpty()) {
                glideRequest.load(sourcePath).apply(RequestOptions.circleCropTransform())

            } else {
                return null
            }

            // With no square size set, submit() loads at the original size; otherwise both width
            // and height are squareSize.
            val futureTarget: FutureTarget<Bitmap> = if (squareSize == -1) {
                glideRequest.submit()
            } else {
                glideRequest.submit(squareSize, squareSize)
            }
            return futureTarget.get()

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Downloads the raw data for the given path through Glide and returns the File it wrote,
     * ignoring the stored source and options. Any failure returns null, and the stack trace is
     * printed only when network logging is enabled.
     */
    fun loadAsFileSync(path: String): File? {
        try {
            val futureTarget = Glide.with(context)
                .download(path)
                .submit()

            return futureTarget.get()
        } catch (e: Exception) {
            if (AppUtil.isNetworkLogEnabled()) e.printStackTrace()
        }

        return null
    }

    /**
     * Loads the path as an animated GIF directly into the view, using the shared placeholder and
     * error image.
     */
    fun loadGifInImageViewAsync(path: String, imageView: ImageView, onGifLoaded: OnGifLoaded) {
        val options = createRequestOptions()
        Glide.with(context)
            .setDefaultRequestOptions(options)
            .asGif()
            .load(path)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    onGifLoaded.onSuccess(false)
                    // Returning false lets Glide still show the error drawable in the view after
                    // the callback has run.
                    return false
                }

                override fun onResourceReady(
                    resource: GifDrawable?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    onGifLoaded.onSuccess(true)
                    // Returning false lets Glide set the GIF on the ImageView as usual; returning
                    // true would leave the view untouched.
                    return false
                }

            })
            .into(imageView)
    }

    /**
     * A new RequestOptions object is made on each call, so every request reads the current field
     * values. The same resource id serves as the placeholder while loading and as the error image
     * on failure.
     */
    private fun createRequestOptions(): RequestOptions {
        val options = RequestOptions()
            .placeholder(defaultResIdImage)
            .error(defaultResIdImage)

        if (isCenterCrop) {
            options.centerCrop()
        }

        return options
    }

    /**
     * bitmap is the decoded result, or null when the load failed or its target was cleared.
     */
    fun interface OnImageLoaded {
        fun onLoaded(bitmap: Bitmap?)
    }

}
