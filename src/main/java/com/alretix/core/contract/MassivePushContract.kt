/*
 * Shows stored mass channel messages. The Presenter copies them from the database into its own
 * list, hands that list to the view and toggles an empty-state indicator. deleteMessages clears
 * both the database and the list.
 */
package com.alretix.core.contract

import android.content.Context
import com.alretix.core.Logic
import com.alretix.core.model.ChannelMassiveMessageModel

class MassivePushContract {

    interface View {

        fun mvpContext(): Context

        fun setupData(items: MutableList<ChannelMassiveMessageModel>)

        fun showIndicatorNoItems(show: Boolean)

        fun notifyNewItemInserted()

    }

    class Presenter(private val view: View) {

        private val items: MutableList<ChannelMassiveMessageModel>

        fun setupInitialData() {
            items.clear()
            items.addAll(Logic.getDatabase().channelMassiveModels)
            view.setupData(items)
            view.showIndicatorNoItems(items.isEmpty())
        }

        fun deleteMessages() {
            Logic.getDatabase().deleteAllChannelMassiveMessages()
            items.clear()
            view.setupData(items)
            view.showIndicatorNoItems(items.isEmpty())
        }

        fun checkNewMessage() {
            val newItems = Logic.getDatabase().channelMassiveModels
            // Appends at most one message per call, the one at the index equal to the current
            // count. With 3 shown and 5 stored, only index 3 is added. Earlier entries must keep
            // their positions for this to pick the next one.
            if (items.size < newItems.size) {
                val model: ChannelMassiveMessageModel = newItems.get(items.size)
                items.add(model)
                view.notifyNewItemInserted()
            }
        }

        init {
            items = ArrayList()
        }
    }
}
