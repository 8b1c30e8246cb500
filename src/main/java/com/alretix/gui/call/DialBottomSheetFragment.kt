/*
 * Shows a dialpad in a bottom sheet and either starts an outgoing audio call with the dialed
 * number or, in transfer mode, hands that number to a callback. Creation sets the initial number
 * through withNumber and the transfer mode through setTransferMode. setupDialog then reads both,
 * so they must be set before the dialog is built. Digit buttons edit numberEt at the cursor. The
 * dial button and the transfer search both end in callNumber. callNumber checks connectivity, the
 * number and the SIP setup before calling makeCall or passing the number on.
 */
package com.alretix.gui.call

import android.app.Dialog
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.util.Pair
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.Logic
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.ContactModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.main.chat.group.AddMembersDialogFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.Strings
import es.dmoral.toasty.Toasty

class DialBottomSheetFragment : BottomSheetDialogFragment() {

    //region global variables
    private lateinit var numberEt: AppCompatEditText
    /**
     * Set only by setTransferMode; setupDialog reads it to swap the icons, and the info button
     * reads it on each tap to choose between the user search and the tutorial.
     */
    private var isTransferModeEnabled: Boolean = false
    /**
     * When non-null, callNumber passes the cleaned number here and dismisses instead of placing a
     * call.
     */
    private var callbackTransferMode: Callback<String>? = null
    /**
     * Set by withNumber; empty means setupDialog inserts nothing.
     */
    private var initialNumber: String = ""

    /** Click listener for the dialer. */
    private val dialerClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view is AppCompatButton) {
                val numberText = view.text
                // Inserts the key's label at the cursor rather than appending it, so with "124"
                // and the cursor after "2", pressing 3 gives "1234".
                numberEt.text!!.insert(numberEt.selectionStart, numberText)
                vibrate()
            }
        }
    }

    /**
     * Listener for the bottom sheet behavior.
     *
     * @see [BottomSheetBehavior.BottomSheetCallback]
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        // A swipe that fully hides the sheet dismisses the whole fragment, so it is not left
        // attached with nothing visible.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        // Slide progress is not used.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
    //endregion

    //region object methods
    fun setTransferMode(callback: Callback<String>) : DialBottomSheetFragment {
        // Returns this so it can be chained after the factory, e.g.
        // withNumber(n).setTransferMode(cb).
        isTransferModeEnabled = true
        callbackTransferMode = callback
        return this
    }
    //endregion

    //region override methods
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back press or an outside touch cancels the dialog, and the fragment is then dismissed as
        // well.
        dismiss()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {

        val contentView = View.inflate(context, R.layout.fragment_dial, null)
        dialog.setContentView(contentView)

        // numberEt is lateinit; every listener below reads it, and they can only run after this
        // assignment.
        numberEt = contentView.findViewById(R.id.tvNumeroMarcado)

        // set the listener to the bottons
        contentView.findViewById<AppCompatButton>(R.id.num_0).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_1).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_2).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_3).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_4).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_5).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_6).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_7).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_8).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_9).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_ast).setOnClickListener(dialerClickListener)
        contentView.findViewById<AppCompatButton>(R.id.num_dash).setOnClickListener(dialerClickListener)

        // set the listener to the back button
        contentView.findViewById<AppCompatImageButton>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                vibrate()

                // Deletes the character before the cursor. With "123" and the cursor at 2, the
                // result is "13" with the cursor at 1. At index 0 nothing changes.
                val index = numberEt.selectionStart
                if(index > 0) {
                    // setText resets the selection, so the next line puts the cursor back one
                    // place left of where it was.
                    numberEt.setText(numberEt.text!!.delete(index-1, index))
                    numberEt.setSelection(index-1)
                }
            }
        })

        // A long press on the back key clears the whole number and consumes the event.
        contentView.findViewById<AppCompatImageButton>(R.id.back).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                numberEt.text!!.clear()
                return true
            }
        })

        // get the views for the call and info buttons
        val imageButtonInfo = contentView.findViewById<AppCompatImageButton>(R.id.ib_info)
        val fabDialer = contentView.findViewById<FloatingActionButton>(R.id.fab_dialer)

        // set the listener to the info button
        imageButtonInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // In transfer mode the info button acts as a user search, and the chosen user's
                // extension becomes the transfer target.
                if (isTransferModeEnabled) {
                    val dialogs = Dialogs

                    // Asks for a free-text search query with an empty default.
                    dialogs.showDialogInputText(context!!, getString(R.string.title_trasfer_call), "", InputType.TYPE_CLASS_TEXT, object: Callback<String> {
                        override fun done(text: String?) {
                            val logic = Logic.get(context)
                            showLoading()
                            // The result pair holds an error message first (non-empty means the
                            // search failed) and the matching users second.
                            logic.searchUsers(text, ContactManager(context), object: Callback<Pair<String, MutableList<ChatUserModel>>> {
                                override fun done(result: Pair<String, MutableList<ChatUserModel>>) {
                                    if(result.first!!.length > 0) {
                                        showError(result.first!!)

                                    } else if(result.second!!.isEmpty()) {
                                        showError(getString(R.string.message_no_match_found))

                                    } else {
                                        val addMembersDialogFragment = AddMembersDialogFragment()
                                        // Single selection means selectedUsers[0] is the one
                                        // chosen user. Its extension goes through callNumber,
                                        // which reaches the transfer branch because
                                        // callbackTransferMode is set.
                                        addMembersDialogFragment.setSingleSelectEnabled(true)
                                        addMembersDialogFragment.setUsers(result.second)
                                        addMembersDialogFragment.setCallback(object: Callback<MutableList<ChatUserModel>> {
                                            override fun done(selectedUsers: MutableList<ChatUserModel>) {
                                                numberEt.setText(selectedUsers[0].extension.toString())
                                                callNumber()
                                            }
                                        })
                                        addMembersDialogFragment.show(activity!!.supportFragmentManager, "choose_trasfer")
                                    }
                                }
                            })
                        }
                    })
                } else {
                    // Outside transfer mode the info button only shows the calling tutorial.
                    val tutorialCallDialogFragment = TutorialCallDialogFragment();
                    tutorialCallDialogFragment.show(activity!!.supportFragmentManager, "dialog_how_to_call")
                }
            }
        })

        // Icons are swapped once at setup; changing the transfer mode after this does not update
        // them.
        if (isTransferModeEnabled) {
            imageButtonInfo.setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_search_big))
            fabDialer.setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_transfer_call))
        }

        fabDialer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callNumber()
            }
        })

        // The content view's parent is the sheet container. The hide callback is attached only if
        // that parent uses CoordinatorLayout params with a BottomSheetBehavior.
        val parent = contentView.parent as View
        val params = parent.layoutParams

        if (params is CoordinatorLayout.LayoutParams) {
            val behavior = params.behavior

            if (behavior is BottomSheetBehavior<*>) {
                behavior.setBottomSheetCallback(bottomSheetCallback)
            }
        }

        // Runs after all the views are wired. Characters that Strings.clearPhoneWrongCharacters
        // rejects are removed before insertion.
        if(initialNumber.isNotEmpty())
            numberEt.text!!.insert(numberEt.selectionStart, Strings.clearPhoneWrongCharacters(initialNumber))
    }
    //endregion

    //region private methods
    /**
     * Makes the device vibrate.
     */
    private fun vibrate() {
        // Gives a short vibration as tap feedback for the digit keys and the back key.
        AppUtil.vibrarTelefono(context, 50)
    }

    internal fun showLoading() {
        // A detached fragment has no context, so the toast is skipped instead of failing.
        if (context != null)
            Toasty.normal(context!!, getString(R.string.mensaje_cargando), Toast.LENGTH_SHORT).show()
    }

    internal fun showError(message: String) {
        if (context != null)
            Toasty.error(context!!, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Calls the number that has been dialed, or hands it to the transfer callback.
     */
    internal fun callNumber() {
        // Connectivity is checked first, so transfer mode also needs internet before the number is
        // handed over.
        if (!Checker.isInternetAvailable(context)) {
            showError(getString(R.string.error_no_internet))
            return
        }

        // Spaces and plus signs are removed, so "+34 600 123" becomes "34600123"; other characters
        // stay.
        var number = numberEt.text.toString()
        number = number.replace(" ", "")
        number = number.replace("+", "")

        val logic = Logic.get(context)

        // Branch order matters: the empty-number and SIP checks also apply in transfer mode,
        // before the callback is used.
        when {
            number.isEmpty() -> {
                showError(getString(R.string.incorrect_number))
            }
            !logic.isSipConfigured(context) -> {
                showError(getString(R.string.error_no_sip_configured))
            }

            callbackTransferMode == null -> {
                showLoading()
                val contactManager = ContactManager(context)
                // Looks up a device contact for the display name; with no match the name is empty.
                val contactModel: ContactModel? = contactManager.findContactOnDeviceByPhoneNumber(number)
                val name = if(contactModel != null) contactModel.localName else ""

                // Exactly six characters calls at once without a balance check. Longer numbers
                // such as "600123456" wait for the balance check. Shorter ones are rejected.
                if(number.length == 6) {
                    makeCall(number, name!!)

                } else if(number.length > 6) {
                    // Asynchronous: an empty result means the call may go ahead, and anything else
                    // is shown as the error.
                    logic.isBalanceAvaliableToCall(context, object: Callback<String> {
                        override fun done(result: String) {
                            if(result.isEmpty())
                                makeCall(number, name)
                            else
                                showError(result)
                        }
                    })

                } else
                    showError(getString(R.string.incorrect_number))
            }

            else -> {
                // Transfer mode never places a call here; the callback receives the cleaned number
                // and the sheet closes.
                callbackTransferMode!!.done(number)
                dismiss()
            }
        }
    }

    /**
     * Makes a call to the number that has been dialed.
     *
     * @param number The number to call
     * @param name The name of the contact
     */
    private fun makeCall(number: String, name: String) {
        // Without an attached activity no call starts, but the sheet is still dismissed.
        if (activity != null) {
            // Builds the outgoing audio call intent; the false passed in and isIncoming(false)
            // mark the call as outgoing from this screen.
            val intent = Navigator.activityAudioCallIntent(activity!!, false).number(number).userName(name).isIncoming(false).build()
            activity!!.startActivity(intent)
        }
        dismiss()
    }
    //endregion

    companion object {

        /**
         * Lets Java callers use DialBottomSheetFragment.withNumber without going through
         * Companion.
         */
        @JvmStatic
        fun withNumber(inputNumber: String): DialBottomSheetFragment {
            val dialBottomSheetFragment = DialBottomSheetFragment()
            // Stored on the instance and read when setupDialog builds the sheet.
            dialBottomSheetFragment.initialNumber = inputNumber
            return dialBottomSheetFragment
        }
    }
}
