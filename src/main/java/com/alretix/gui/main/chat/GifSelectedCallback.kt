/*
 * Receives the URL of a GIF the user picked and starts the activity's GIF loader task with it. A
 * GifDownloadedCallback linked to this object carries the fetched file forward.
 */
package com.alretix.gui.main.chat

import com.alretix.core.utility.Callback

//############################### CALLBACKS ##############################################
class GifSelectedCallback(val activity: ChatConversationActivity): Callback<String> {
    override fun done(url: String) {
        ChatConversationActivity.GifLoaderAsyncTask(activity.applicationContext, GifDownloadedCallback(this))
            .execute(url)
    }
}
