/*
 * Shows a bottom-sheet list of countries, highlights one of them and passes a tapped country to a
 * caller's callback before closing. Callers set it up through the chained setters, and these must
 * run before setupDialog, which builds the list from that state; row binding also reads
 * selectedLanguage. The adapter and the view holder are inner classes that share the fragment's
 * countries list and selectedPosition. A tap sends the position and country to clickCallback, then
 * dismisses. The sheet opens fully expanded and closes itself when swiped down to the hidden
 * state.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class SelectCountryFragment : BottomSheetDialogFragment() {

    /**
     * Owned by the fragment and replaced wholesale by countries(); the adapter and the click
     * handler read it by position.
     */
    private val countries: MutableList<BeanCountry> = ArrayList()

    /**
     * Index into countries of the highlighted row; -1 means no selection, and it also skips the
     * initial scroll.
     */
    private var selectedPosition: Int = -1

    private lateinit var selectedLanguage: String
    private lateinit var clickCallback: Callback<Pair<Int, BeanCountry>>

    /*
    @ Public methods
     */

    fun countries(countries: List<BeanCountry>): SelectCountryFragment {
        this.countries.clear()
        this.countries.addAll(countries)

        return this
    }

    fun language(selectedLanguage: String): SelectCountryFragment {
        this.selectedLanguage = selectedLanguage

        return this
    }

    fun selectedCountry(selectedPosition: Int): SelectCountryFragment {
        this.selectedPosition = selectedPosition

        return this
    }

    /**
     * Matching ignores case, so "es" and "ES" find the same entry, and the first match wins on
     * duplicates. Call it after countries(), because it searches the current list; with no match
     * the position stays -1.
     */
    fun selectedCountry(prefix: String): SelectCountryFragment {
        selectedPosition = -1

        for (i in countries.indices) {
            if (countries[i].iD_Prefijo.toUpperCase() == prefix.toUpperCase()) {
                selectedPosition = i
                break
            }
        }

        return this
    }

    fun clickCallback(clickCallback: Callback<Pair<Int, BeanCountry>>): SelectCountryFragment {
        this.clickCallback = clickCallback

        return this
    }

    /*
    @ Ovewrite methods
     */

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The show listener forces STATE_EXPANDED, so the sheet opens at full height rather than
        // at its peek height.
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return bottomSheetDialog
    }

    /**
     * Builds the content each time the dialog is set up: the close button, the vertical
     * fast-scroll list and the scroll to the preselected row.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.fragment_select_country, null)
        dialog.setContentView(contentView)

        val cancelBtn = contentView.findViewById<AppCompatButton>(R.id.btn_close)
        cancelBtn.setOnClickListener { dismiss() }

        val recyclerView = contentView.findViewById<FastScrollRecyclerView>(R.id.rv_countries)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = Adapter(context!!)
        // Brings the preselected row on screen; for example, selectedPosition 40 in a 200-item
        // list scrolls row 40 into view.
        if (selectedPosition > -1) recyclerView.scrollToPosition(selectedPosition)

        // Set behavior to hide when swiping down
        val layoutParams = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        // The behavior is read from the layout params of the container that setContentView placed
        // the content in. The hide callback is attached only when that behavior is a
        // BottomSheetBehavior.
        val behavior = layoutParams.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback)
        }
    }

    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {

            // A swipe down to STATE_HIDDEN dismisses the fragment, so it does not stay open behind
            // an invisible sheet.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }
    }

    /*
    @ Adapter used to show the items
     */

    private inner class Adapter(private val context: Context) : RecyclerView.Adapter<ASCVH>(), FastScrollRecyclerView.SectionedAdapter {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ASCVH {
            return ASCVH(LayoutInflater.from(parent.context).inflate(R.layout.item_select_country, null))
        }

        override fun onBindViewHolder(holder: ASCVH, position: Int) {
            // The selected row gets the accent background and white text, and every other row gets
            // a transparent background and black text. Both colors are set on each bind, so
            // recycled views do not keep an old highlight.
            val indice = holder.adapterPosition
            val country = countries[indice]
            val selected = indice == selectedPosition

            // A selectedLanguage of "1" shows descripcionES, and any other value shows
            // descripcionEN.
            holder.titleTv.text = if ("1" == selectedLanguage) country.descripcionES else country.descripcionEN
            holder.titleTv.setBackgroundColor(ContextCompat.getColor(context, if (selected) R.color.colorAccent else android.R.color.transparent))
            holder.titleTv.setTextColor(ContextCompat.getColor(context, if (selected) android.R.color.white else android.R.color.black))
        }

        override fun getItemCount(): Int {
            return countries.size
        }

        /**
         * Gives the fast-scroll bubble its label: the first character of the same description the
         * row shows, so a name starting with "B" shows "B".
         */
        override fun getSectionName(position: Int): String {
            val country = countries[position]
            val response: String = if ("1" == selectedLanguage) country.descripcionES else country.descripcionEN

            return response.substring(0, 1)
        }
    }

    /*
    @ Internal class for ViewHolders
     */

    inner class ASCVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_title)

        init {

            itemView.setOnClickListener {
                // A holder can report NO_POSITION while its item is being removed or a layout is
                // pending; the tap is then ignored instead of reading countries at -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // clickCallback is lateinit, so clickCallback() must have been called before any
                // row can be tapped.
                clickCallback.done(Pair.create(adapterPosition, countries[adapterPosition]))

                dismiss()
            }
        }
    }
}
