/*
 * Shows an editable list of chat group members, filling each row with the member's name, formatted
 * extension, phone number and thumbnail photo. The adapter works directly on the caller's mutable
 * list, so new members added through addNewMembers and members removed after the long-press
 * confirmation both change that same list. Photos load asynchronously, and the image view's tag
 * holds the URL requested for the row so that a late result for a recycled row is dropped.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatUserModel
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.util.AppUtil
import com.alretix.util.Strings

/**
 * members is held by reference rather than copied, so every add and remove here is visible to
 * whoever passed the list in.
 */
class AdapterEditGroup(val context: Context, val members: MutableList<ChatUserModel>) : RecyclerView.Adapter<AdapterEditGroup.AEGVH>() {

    /**
     * Removes one row and animates only that removal; position must lie in 0 until members.size or
     * removeAt throws.
     */
    internal fun removePosition(position: Int) {
        members.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Appends each user whose id is not already present, keeping the incoming order, and then
     * refreshes every row. Duplicates inside newUsers are also dropped, because earlier additions
     * are already in members when later users are checked: members with ids [1,2] plus newUsers
     * with ids [2,3,3] gives [1,2,3].
     */
    fun addNewMembers(newUsers: List<ChatUserModel>) {
        for (i in newUsers.indices) {
            if (!isUserPartOfMember(newUsers.get(i))) {
                members.add(newUsers.get(i))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Linear scan comparing ids with ==, so one addNewMembers call costs about members × newUsers
     * comparisons.
     */
    private fun isUserPartOfMember(user: ChatUserModel): Boolean {
        for (i in members.indices) {
            if (members.get(i).getId() == user.getId()) return true;
        }
        return false
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AEGVH {
        // The row is inflated without a parent; RecyclerView attaches it later.
        return AEGVH(View.inflate(context, R.layout.row_edit_group_members, null))
    }

    override fun onBindViewHolder(holder: AEGVH, position: Int) {
        // Reads by the holder's current adapter position rather than the position parameter.
        val model: ChatUserModel = members[holder.getAdapterPosition()]
        holder.tvName.setText(model.getName())
        holder.tvExtension.setText(AppUtil.formatAnnexLong(model.getExtension()))
        // A null prefix becomes empty, so a number "123" with no prefix shows as "+123".
        val prefix = model.prefix ?: ""
        holder.tvPhone.setText("+" + prefix + model.getPhoneNumber())

        val thumbUrl: String? = Strings.getChatUserPhoto(model, "thumb")
        // The tag records which URL this bind asked for; the load callback compares against it
        // before touching the view.
        holder.civPhoto.tag = thumbUrl
        if (thumbUrl == null || thumbUrl.length == 0) {
            holder.civPhoto.setImageResource(R.drawable.ic_person)
        } else {
            // The placeholder is set first so that a recycled row never shows the previous
            // member's photo while the new one loads.
            holder.civPhoto.setImageResource(R.drawable.ic_person)
            val loader: ImageLoaderManager = ImageLoaderManager(holder.itemView.getContext())
            loader.setDefaultImage(R.drawable.ic_person)
                    .setSource(thumbUrl)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            // Skip the result if the row has since been bound to another photo.
                            if (holder.civPhoto.tag != thumbUrl) return
                            // A failed load, which returns a null bitmap, falls back to the
                            // placeholder.
                            if (bitmap != null) {
                                holder.civPhoto.setImageBitmap(bitmap)
                            } else {
                                holder.civPhoto.setImageResource(R.drawable.ic_person)
                            }
                        }
                    })
        }

        // Long press asks for confirmation before removing the member from the list
        holder.layContainer.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.app_name)
                // The message reads as the name, the extension in parentheses, then the localized
                // delete prompt.
                builder.setMessage(model.getName() + " (" + AppUtil.formatAnnexLong(model.getExtension()) + ") " + context.getString(R.string.delete_member_message))
                builder.setPositiveButton(R.string.action_confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        di!!.dismiss()
                        // The position is looked up when the user confirms, not when the row was
                        // bound, because earlier removals may have shifted this row since then.
                        removePosition(holder.getAdapterPosition())
                    }
                })
                builder.setNegativeButton(R.string.action_cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, p1: Int) {
                        di!!.dismiss()
                    }
                })
                builder.show()
                return true
            }
        })
    }

    override fun getItemCount(): Int {
        return members.size
    }

    /**
     * Looks up the row's child views once per inflation so that each bind reuses them.
     */
    open class AEGVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView
        var tvExtension: TextView
        var tvPhone: TextView
        var civPhoto: MaddogCircleImageView
        var layContainer: RelativeLayout


        init {
            tvName = itemView.findViewById(R.id.tv_name)
            tvExtension = itemView.findViewById(R.id.tv_extension)
            tvPhone = itemView.findViewById(R.id.tv_phone_number)
            civPhoto = itemView.findViewById(R.id.civ_photo)
            layContainer = itemView.findViewById(R.id.lay_row_edit_group_mambers_container)


        }
    }
}
