/*
 * Supplies two fragment pages: the inbox at index 0 and call history at any other index, each with
 * an upper-cased tab title read from string resources. setCustomFragments and plusContext must
 * both be called before the pager asks for items or titles, because both are read with a non-null
 * assertion.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.alretix.gui.R
import com.alretix.gui.fragment.CallHistoryFragment
import com.alretix.gui.fragment.InboxKFragment
import java.util.Locale

internal class MainPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

    private var context: Context? = null
    private var historyFragment: CallHistoryFragment? = null
    private var inboxFragment: InboxKFragment? = null

    fun setCustomFragments(inboxFragment: InboxKFragment, historyFragment: CallHistoryFragment) {
        this.inboxFragment = inboxFragment
        this.historyFragment = historyFragment
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            context!!.getString(R.string.tab_title_inbox).uppercase(Locale.getDefault())
        } else {
            context!!.getString(R.string.tab_title_calls).uppercase(Locale.getDefault())
        }
    }

    override fun getItem(index: Int): Fragment {
        return if (index == 0)
            inboxFragment!!
        else
            historyFragment!!
    }

    /**
     * The count is the size of resIconsIds, which has two entries, so only positions 0 and 1 are
     * requested.
     */
    override fun getCount(): Int = resIconsIds.size

    fun plusContext(context: Context) { this.context = context }

    companion object {

        @DrawableRes
        private val resIconsIds = intArrayOf(R.drawable.ic_main_chat, R.drawable.ic_main_contact)
    }

}
