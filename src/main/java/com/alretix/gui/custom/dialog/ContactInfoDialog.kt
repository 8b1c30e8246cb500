/*
 * Shows a contact's photo, name, first phone number and first extension in a dialog, above a list
 * of actions built from all of the contact's phones: one call row and one SMS row per number, and
 * one SIP call row per extension. setContact flattens the phones into numbers. onViewCreated binds
 * the views and then calls setupContactInfo, which loads the photo, fills the header and attaches
 * a PhonesAdapter over that same list. A list click is routed by row type to callNumber or
 * sendSMS, and each of them dismisses the dialog.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.entity.Contact
import com.alretix.gui.entity.Extension
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.Strings

/**
 * Holds the contact and callback only in fields, so setContact (or newInstance) and
 * setLookupKeyCallback must run before the view is created. Without a contact the dialog dismisses
 * itself, and without the callback the profile click throws.
 */
class ContactInfoDialog : DialogFragment() {

    private lateinit var civPhoto: MaddogCircleImageView

    private lateinit var tvName: AppCompatTextView
    private lateinit var tvPhone: AppCompatTextView
    private lateinit var tvExtension: AppCompatTextView
    private lateinit var lvNumbers: ListView

    /**
     * The adapter and the click listener read this same list instance, so a ListView position maps
     * directly to an entry here.
     */
    private val numbers: MutableList<TypePhone> = ArrayList()

    private lateinit var contact: Contact
    private lateinit var callback: Callback<String>

    fun setLookupKeyCallback(callback: Callback<String>) {
        this.callback = callback
    }

    /**
     * Clears numbers before rebuilding, so calling this twice does not duplicate rows. Example:
     * phone A with extensions 10 and 11 plus phone B with none gives call A, call B, SIP 10, SIP
     * 11, SMS A, SMS B.
     */
    fun setContact(contact: Contact) {
        this.contact = contact
        numbers.clear()
        val tempNumbers: ArrayList<String> = ArrayList()
        val tempExtensions: ArrayList<String> = ArrayList()
        for (phone in contact.phones) {
            tempNumbers.add(phone.number)
            for (`object` in phone.extensions) {
                // Each element is cast to Extension; an element of any other type throws
                // ClassCastException.
                tempExtensions.add((`object` as Extension).extension)
            }
        }
        // List order: call entries, then extension (SIP) entries, then SMS entries
        for (phone in tempNumbers) {
            numbers.add(TypePhone(TypePhone.PHONE, phone))
        }
        for (phone in tempExtensions) {
            numbers.add(TypePhone(TypePhone.SIP, phone))
        }
        for (phone in tempNumbers) {
            numbers.add(TypePhone(TypePhone.SMS, phone))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the default title bar so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_info_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The contact lives only in a field, not in arguments or saved state, so a fragment
        // recreated by the system arrives here without it.
        if (!::contact.isInitialized) {
            dismiss()
            return
        }
        civPhoto = view.findViewById(R.id.civ_contact_info_photo)
        tvName = view.findViewById(R.id.tv_contact_info_name)
        tvPhone = view.findViewById(R.id.tv_contact_info_phone)
        tvExtension = view.findViewById(R.id.tv_contact_info_extension)
        lvNumbers = view.findViewById(R.id.lv_contact_dialog_choose_action)
        // The callback runs before dismiss, while the dialog is still attached.
        view.findViewById<View>(R.id.fab_contact_info_profile).setOnClickListener {
            callback.done(contact.lookUpKey)
            dismiss()
        }

        setupContactInfo()
    }

    private fun setupContactInfo() {

        if (contact.isAlreTix) {
            // An alreTix contact loads a remote photo only when ityPhoto passes this URL check;
            // otherwise the placeholder is shown.
            if (Strings.isStringImageUrl(contact.ityPhoto)) {
                ImageLoaderManager(requireContext()).setDefaultImage(R.drawable.ic_person)
                        .setSource(contact.ityPhoto).loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                // The bitmap is set as is, even when null, whereas the local-photo
                                // branch below falls back to the placeholder.
                                civPhoto.setImageBitmap(bitmap)
                            }
                        })
            } else {
                civPhoto.setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_person))
            }
        } else {
            if (contact.localPhoto != null) {
                // The placeholder is shown at once, so the view is not empty while the local image
                // loads.
                civPhoto.setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_person))
                ImageLoaderManager(requireContext()).setDefaultImage(R.drawable.ic_person)
                        .setSource(contact.localPhoto!!).loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                if (bitmap != null)
                                    civPhoto.setImageBitmap(bitmap)
                                else
                                    civPhoto.setImageDrawable(AppCompatResources.getDrawable(civPhoto.context, R.drawable.ic_person))

                            }
                        })

            } else {
                civPhoto.setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_person))
            }
        }

        // A null name becomes an empty string, so the localName!! in the click listener cannot
        // fail.
        val localName = if (contact.localName != null) contact.localName else ""
        tvName.text = localName
        // Requires at least one phone; an empty phones list throws IndexOutOfBoundsException here.
        val phone = contact.phones[0]
        tvPhone.text = phone.number

        // The extension line is shown only for alreTix contacts, and only the first phone's first
        // extension is used.
        if (contact.isAlreTix && phone.extensions.size > 0) {
            tvExtension.text = (phone.extensions[0] as Extension).formatedExtension
        } else {
            tvExtension.text = ""
        }

        // The adapter gets the same numbers instance that the click listener indexes into.
        lvNumbers.adapter = PhonesAdapter(context!!, numbers)
        lvNumbers.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val `object` = numbers[position]
                when (`object`.type) {
                    // Both kinds of call row open the audio call screen. A SIP row passes the raw
                    // extension, not the formatted text shown in its row.
                    TypePhone.PHONE, TypePhone.SIP -> callNumber(`object`.number, localName!!)
                    TypePhone.SMS -> sendSMS(`object`.number)
                }
            }
        }
    }

    private fun sendSMS(number: String) {
        // Dismisses first, then starts the SMS screen with commas stripped from the number. The
        // activity, not this fragment, starts it, so the result goes to the activity.
        dismiss()
        if (activity != null) {
            activity?.startActivityForResult(Navigator.activitySmsIntent(context)
                    .setInputData(number.replace(",", "")).build(), 18)
        }
    }

    private fun callNumber(number: String, name: String) {
        if (activity != null)
            // Starts an outgoing call (isIncoming false) labelled with the contact's name. Here
            // dismiss runs after the activity starts, the reverse of sendSMS.
            activity!!.startActivity(Navigator.activityAudioCallIntent(activity, false).number(number)
                    .userName(name).isIncoming(false).build())
        dismiss()
    }

    /**
     * One row of the action list. Its type is one of the constants below and selects the icon,
     * tint, text format and click action.
     */
    private class TypePhone(internal var type: Int, internal var number: String) {

        companion object {
            const val PHONE = 1
            const val SIP = 2
            const val SMS = 3
        }
    }

    private class PhonesAdapter internal constructor(private val context: Context, private val numbers: List<TypePhone>) : BaseAdapter() {

        override fun getCount(): Int {
            return numbers.size
        }

        override fun getItem(position: Int): Any {
            return numbers[position]
        }

        /**
         * Every row reports id 0; clicks are resolved by position, so ids go unused.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertViewTemp: View?, parent: ViewGroup): View {

            // Reuses the recycled row view when one is given. New rows are inflated without a
            // parent, so the layout params on the row layout's root are ignored.
            val convertView = convertViewTemp
                    ?: View.inflate(context, R.layout.item_adapter_choose_contact_info_action, null)
            val ivType = convertView.findViewById<AppCompatImageView>(R.id.iv_type)
            val tvNumber = convertView.findViewById<AppCompatTextView>(R.id.tv_number)

            val type = numbers[position]
            when (type.type) {
                TypePhone.PHONE -> {
                    ivType.setImageResource(R.drawable.ic_contact_info_call)
                    ivType.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
                    tvNumber.text = type.number

                }
                TypePhone.SIP -> {
                    ivType.setImageResource(R.drawable.ic_call_sip)
                    ivType.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary))
                    // The extension is displayed through AppUtil.formatAnnex, while the stored raw
                    // value is what gets dialled.
                    tvNumber.text = AppUtil.formatAnnex(type.number)
                }
                TypePhone.SMS -> {
                    ivType.setImageResource(R.drawable.ic_main_sms)
                    ivType.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
                    tvNumber.text = type.number
                }
            }

            return convertView
        }
    }

    companion object {

        /**
         * Same as constructing the dialog and calling setContact; setLookupKeyCallback must still
         * be called separately before the view is created.
         */
        @JvmStatic
        fun newInstance(contact: Contact): ContactInfoDialog {
            val dialog = ContactInfoDialog()
            dialog.setContact(contact)
            return dialog
        }
    }
}
