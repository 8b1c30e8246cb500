/*
 * Lists archived threads and lets the user open, unarchive or delete them. The presenter copies
 * the archived threads from the logic object into its own list and hands that same list instance
 * to the view. Unarchive and delete share one path: update storage, broadcast the change by thread
 * id, drop the matching entry from the local list, then tell the view which position went away.
 * Those positions only line up with the view if setupData has run first.
 */
package com.alretix.core.contract

import android.content.Context
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.gui.entity.ThreadsItem
import com.alretix.util.intentfilter.BroadcasterKt

class ArchiveContract {

    interface View{

        fun mvpContext():Context

        fun showLoadingData(wantVisible:Boolean)

        fun showIndicatorNoItems(wantVisible:Boolean)

        fun setupItems(threadsItems:List<ThreadsItem>)

        fun notifyItemRemoved(position:Int)

        fun goToBroadcastConversation(broadcastId:String)

        fun goToChatConversation(chatId:String)

    }

    class Presenter(private val view:View){

        private val logic:LogicAlreTix
        /**
         * Holds the same order the view was given, so an index removed here is the position passed
         * to notifyItemRemoved.
         */
        private val threadsItems:MutableList<ThreadsItem> = mutableListOf()

        init {
            // The logic object comes from the view's context once, at construction, so mvpContext
            // must already work when the presenter is built.
            logic = Logic.get(view.mvpContext())
        }

        fun setupData(){
            view.showLoadingData(true)
            // Clearing first means repeated calls replace the contents instead of appending
            // duplicates.
            threadsItems.clear()
            threadsItems.addAll(logic.threadsArchiveds)
            view.setupItems(threadsItems)
            view.showIndicatorNoItems(threadsItems.isEmpty())
            view.showLoadingData(false)
        }

        fun actionOpenConversation(item: ThreadsItem){
            // types 1 and 2 open a chat, type 3 opens a broadcast
            when(item.type){
                1, 2 -> view.goToChatConversation(item.id)
                3 -> view.goToBroadcastConversation(item.id)
            }
        }

        fun actionUnarchive(item:ThreadsItem){
            logic.unarchiveThreadsItem(item)
            // Other listeners learn about the change only after the storage update above has been
            // made.
            BroadcasterKt.Sender(view.mvpContext()).sendChatUpdated(item.id)
            val index = removeThreadsItem(item)
            // An index of -1 means the item was not in the local list, so the view gets no removal
            // notice, but the empty indicator is still refreshed.
            if(index > -1)
                view.notifyItemRemoved(index)
            view.showIndicatorNoItems(threadsItems.isEmpty())
        }

        fun actionDelete(item: ThreadsItem){
            logic.deleteThreadsItem(item)
            BroadcasterKt.Sender(view.mvpContext()).sendChatRemoved(item.id)
            val index = removeThreadsItem(item)
            if(index > -1)
                view.notifyItemRemoved(index)
            view.showIndicatorNoItems(threadsItems.isEmpty())
        }

        /**
         * A match needs both type and id, so type 3 with id "a" does not match type 1 with id "a".
         * Only the first match is removed, and its index is returned, or -1 when there is none.
         */
        private fun removeThreadsItem(item: ThreadsItem):Int{
            val max = threadsItems.size
            for (i in 0 until max){
                val itemFromList = threadsItems[i]
                if(item.type == itemFromList.type && item.id == itemFromList.id){
                    threadsItems.removeAt(i)
                    return i
                }
            }
            return -1
        }

    }

}
