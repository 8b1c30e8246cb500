/*
 * Maps a Boolean result to the image holder's progress bar: true hides it, false shows it.
 */
package com.alretix.gui.custom.adapter

import android.view.View

import com.alretix.core.utility.Callback

internal class ImageLoadingVisibilityCallback(
    private val holder: AdapterChatConversation.ImageACCVH
) : Callback<Boolean> {
    override fun done(result: Boolean) {
        holder.loadingPbar.visibility = if (result) View.GONE else View.VISIBLE
    }
}
