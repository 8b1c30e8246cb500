/*
 * Compares two snapshots of chat messages for RecyclerView's DiffUtil. Rows are matched by message
 * id, and a matched row counts as unchanged only when its id, content type and date all agree.
 */
package com.alretix.gui.custom.diffcallback

import android.util.Log

import androidx.recyclerview.widget.DiffUtil

import com.alretix.core.model.ChatMessageModel

class ChatMessageDiffCallback(
    private val oldValues: List<ChatMessageModel>,
    private val newValues: List<ChatMessageModel>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldValues.size
    override fun getNewListSize() = newValues.size

    /**
     * DiffUtil calls this first, and only pairs for which it returns true are then passed to
     * areContentsTheSame.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldGab = oldValues[oldItemPosition]
        val newGab = newValues[newItemPosition]


        return oldGab.idMessage == newGab.idMessage
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldGab = oldValues[oldItemPosition]
        val newGab = newValues[newItemPosition]

        // The id is checked again alongside contentType and date, so the pair is unchanged only
        // when all three flags are true. No other field of the model is compared.
        val deleteStatus = oldGab.idMessage == newGab.idMessage
        val readStatus = oldGab.contentType == newGab.contentType
        val pinnedStatus = oldGab.date == newGab.date

        Log.d("#Jordan", "$deleteStatus $readStatus $pinnedStatus")
        return (deleteStatus && readStatus && pinnedStatus)
    }
}
