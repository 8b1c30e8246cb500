/*
 * Supplies a three-page pager with the event-editing fragments and their tab titles. getCount
 * fixes the pages at three, getItem builds a new fragment for a position and keeps the latest
 * instance of each kind in a field, and getPageTitle maps the same positions to string resources.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alretix.gui.R;
import com.alretix.gui.main.talk.event.EditEventInfoFragment;
import com.alretix.gui.main.talk.event.EditEventMembersFragment;
import com.alretix.gui.main.talk.event.EditEventRequestsFragment;

public class AdapterEditEvent extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the tab title strings.
     */
    private Context context;

    /**
     * Each field holds the instance most recently built by getItem, and is replaced whenever the
     * pager asks for that page again.
     */
    private EditEventInfoFragment info;
    private EditEventMembersFragment members;
    private EditEventRequestsFragment requests;

    public AdapterEditEvent(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0, 1 and 2 map to information, members and requests; any other position
        // returns the members title.
        switch (position) {
            case 0:
                return context.getString(R.string.tab_information);
            case 1:
                return context.getString(R.string.tab_members);
            case 2:
                return context.getString(R.string.tab_requests);
            default:
                return context.getString(R.string.tab_members);
        }
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                info = EditEventInfoFragment.newInstance();
                fragment = info;
                break;
            case 1:
                members = EditEventMembersFragment.newInstance();
                fragment = members;
                break;
            // Any position other than 0 or 1 builds the requests fragment, so with getCount at
            // three, position 2 lands here.
            default:
                requests = EditEventRequestsFragment.newInstance();
                fragment = requests;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
