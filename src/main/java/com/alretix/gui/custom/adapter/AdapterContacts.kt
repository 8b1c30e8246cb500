/*
 * Shows contacts in a fast-scrolling RecyclerView with section letters and a text filter. Two
 * lists are kept: items is the full set given to setItemsContacts, and filteredItems is the subset
 * that rows, counts and section names read. getFilter searches items, and publishResults replaces
 * filteredItems and redraws every row, while updateContact swaps one contact by lookUpKey in both
 * lists and redraws only its visible row. onBindViewHolder picks a subtitle from the first
 * extension or first phone, shows a letter header only where the initial changes, and chooses a
 * photo from stored bytes, a remote image or a generated initials badge.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.beans.BeanContactAndree
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.entity.Contact
import com.alretix.util.AppUtil
import com.alretix.util.Strings
import com.alretix.util.textdrawable.TextDrawable
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class AdapterContacts(
    val context: Context,
    val callback: Callback<Contact>
) : RecyclerView.Adapter<AdapterContacts.ACVH>(), FastScrollRecyclerView.SectionedAdapter, Filterable {

    /**
     * items is the unfiltered source for filtering, and filteredItems holds what is actually
     * displayed.
     */
    private val items: MutableList<Contact> = mutableListOf()
    private val filteredItems: MutableList<Contact> = mutableListOf()

    open class ACVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        val container: RelativeLayout = itemView.findViewById(R.id.layout_container)
        val letterTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_letter)
        val photoIv: MaddogCircleImageView = itemView.findViewById(R.id.civ_item_photo)
        val defaultPhotoIv: AppCompatImageView = itemView.findViewById(R.id.civ_item_photo_default)
        val titleTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_title)
        val subtitleTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_subtitle)
    }

    /**
     * Both lists get the same contacts, which resets any active filter. No notify call is made
     * here, so rows change only when the adapter is next refreshed.
     */
    fun setItemsContacts(contacts: List<Contact>) {
        this.items.clear()
        this.items.addAll(contacts)
        this.filteredItems.clear()
        this.filteredItems.addAll(contacts)
    }

    /**
     * Only the first contact with the same lookUpKey is replaced in each list. If there is no
     * match, that list is left unchanged.
     */
    fun updateContact(contact: Contact) {
        for (index in items.indices) {
            if (items[index].lookUpKey == contact.lookUpKey) {
                items[index] = contact
                break
            }
        }

        // mIndex stays -1 when the contact is filtered out, so an offscreen or hidden contact
        // triggers no row update.
        var mIndex = -1
        for (index in filteredItems.indices) {
            if (filteredItems[index].lookUpKey == contact.lookUpKey) {
                mIndex = index
                filteredItems[index] = contact
                break
            }
        }

        if (mIndex > -1) {
            this.notifyItemChanged(mIndex)
        }
    }

    /**
     * Flattens every phone's number into phones and every extension of every phone into
     * extensions, in order. For example, two phones with one and two extensions give 2 phones and
     * 3 extensions.
     */
    private fun haveExtensions(item: Contact): BeanContactAndree {
        val phones = item.phones
        return BeanContactAndree().apply {
            for (i in phones.indices) {
                this.phones.add(phones[i].number)
                val pExtensions = phones[i].extensions
                for (j in pExtensions.indices) {
                    this.extensions.add(pExtensions[j].extension)
                }
            }
        }
    }


    /**
     * The first character of the local name is uppercased, so "anna" becomes "A". It reads
     * filteredItems so the scrollbar bubble matches the displayed row.
     */
    override fun getSectionName(position: Int): String {
        return filteredItems[position].getLocalName()[0].uppercaseChar().toString()
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Matching is a case-insensitive substring test on the name, then on phones. A blank
             * query restores all items. Any other query is matched against all items.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val input = constraint.toString()
                val resultItems: MutableList<Contact> = mutableListOf()
                // A query made only of whitespace counts as blank.
                if (input.trim().isEmpty()) {
                    resultItems.addAll(items)
                } else {
                    val processItems: MutableList<Contact> = mutableListOf()
                    for (i in items.indices) {
                        val item = items[i]
                        val name = item.getLocalName()
                        // Both sides are lowercased, so the query "AN" matches "Joanna".
                        if (name.lowercase().contains(input.lowercase())) {
                            processItems.add(item)
                        } else {
                            // Phones are checked only when the name fails, and each break stops
                            // after the first hit, so a contact is added at most once.
                            val pPhones = item.phones
                            for (j in pPhones.indices) {
                                val annex = item.phones[j]
                                // For contacts with isAlreTix set, only the first extension of
                                // each phone is checked, then the number.
                                if (item.isAlreTix) {
                                    if (annex.extensions.isNotEmpty()) {
                                        if (annex.extensions[0].extension.lowercase().contains(input.lowercase())) {
                                            processItems.add(item)
                                            break
                                        }
                                    }
                                    if (annex.number.lowercase().contains(input.lowercase())) {
                                        processItems.add(item)
                                        break
                                    }
                                } else {
                                    if (annex.number.lowercase().contains(input.lowercase())) {
                                        processItems.add(item)
                                        break
                                    }
                                }
                            }
                        }
                    }
                    resultItems.addAll(processItems)
                }
                return FilterResults().apply {
                    // values is a new list, separate from filteredItems.
                    values = resultItems
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // When values is null, filteredItems and the display stay as they were.
                if (results.values == null) {
                    return
                }

                // Contacts are copied out of values before filteredItems is cleared.
                val values = results.values as List<*>
                val publishedItems: MutableList<Contact> = mutableListOf()

                // Entries that are not Contact instances are dropped.
                for (i in values.indices) {
                    val item = values[i]
                    if (item is Contact) {
                        publishedItems.add(item)
                    }
                }

                filteredItems.clear()
                filteredItems.addAll(publishedItems)
                // The whole list is redrawn because a new query can add, remove or reorder any
                // rows.
                notifyDataSetChanged()
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ACVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_andree, parent, false)
        return ACVH(view)
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun onBindViewHolder(holder: ACVH, position: Int) {
        val adapterPosition = holder.adapterPosition
        val item = filteredItems[adapterPosition]
        holder.titleTv.text = item.getLocalName()


        val pBeanContact: BeanContactAndree = haveExtensions(item)
        val contactSeparator: String
        val colorSeparator: Int
        // If any extension exists, the first one is formatted by AppUtil.formatAnnex and shown in
        // the primary color. Otherwise the first phone number, or an empty string, is shown in
        // gray.
        if (pBeanContact.extensions.isNotEmpty()) {
            colorSeparator = R.color.colorPrimary
            contactSeparator = AppUtil.formatAnnex(pBeanContact.extensions[0])
        } else {
            colorSeparator = android.R.color.darker_gray
            contactSeparator = if (pBeanContact.phones.isNotEmpty()) {
                pBeanContact.phones[0]
            } else {
                ""
            }
        }
        holder.subtitleTv.text = contactSeparator
        // colorSeparator holds a resource id, so it is resolved to an actual color here.
        holder.subtitleTv.setTextColor(ContextCompat.getColor(context, colorSeparator))


        // Section letter is shown only on the first contact of each initial
        val localName = item.getLocalName()
        val mChar: String = localName[0].uppercaseChar().toString()
        holder.letterTv.text = mChar
        // Compares with the previous displayed row: for "Adam" followed by "Anna", the second
        // row's letter is hidden. INVISIBLE keeps the letter's space so names stay aligned.
        if (adapterPosition > 0) {
            val previousItem = filteredItems[adapterPosition - 1]
            val previousItemLocalName = previousItem.getLocalName()
            val previousChar: String = previousItemLocalName[0].uppercaseChar().toString()
            holder.letterTv.visibility = if (previousChar == mChar) View.INVISIBLE else View.VISIBLE
        } else {
            holder.letterTv.visibility = View.VISIBLE
        }

        // The tag records which contact this holder was last bound to, so the async callback below
        // can detect that the view was recycled.
        holder.photoIv.tag = item
        val localPhoto = item.localPhoto
        if (localPhoto != null) {
            // Stored photo bytes are decoded on the calling thread during bind.
            val bitmap = BitmapFactory.decodeByteArray(localPhoto, 0, localPhoto.size)
            holder.photoIv.setImageBitmap(bitmap)
            holder.photoIv.visibility = View.VISIBLE
            holder.defaultPhotoIv.visibility = View.INVISIBLE
        } else {
            if (Strings.isStringImageUrl(item.getItyPhoto())) {
                // The person icon is shown as a placeholder while the remote image loads.
                holder.photoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person))
                ImageLoaderManager(holder.itemView.context).setSource(item.getItyPhoto()).loadImageAsync(object: ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // If the holder has been rebound to another contact since the load
                        // started, the tag no longer matches and the result is dropped.
                        if (holder.photoIv.tag !== item) return
                        if (bitmap != null) {
                            holder.photoIv.setImageBitmap(bitmap)
                        } else {
                            holder.photoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person))
                        }
                        holder.photoIv.visibility = View.VISIBLE
                        holder.defaultPhotoIv.visibility = View.INVISIBLE
                    }
                })
            } else {

                val localName = item.getLocalName()
                // A missing or empty name falls back to a fixed single letter so the badge is
                // never blank.
                val nameStr: String = if (localName != null && localName.isNotEmpty()) localName else "I"
                val drawable = TextDrawable.builder().buildRound(
                    Strings.getFirstTwoLettersUppercase(nameStr),
                    ContextCompat.getColor(context, R.color.colorPrimary)
                )
                holder.defaultPhotoIv.setImageDrawable(drawable)
                holder.photoIv.visibility = View.INVISIBLE
                holder.defaultPhotoIv.visibility = View.VISIBLE
            }
        }

        // The listener is set again on every bind so it always captures the contact currently
        // shown.
        holder.container.setOnClickListener {
            callback.done(item)
        }

    }


}
