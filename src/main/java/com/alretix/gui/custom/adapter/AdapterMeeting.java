/*
 * Drives a four-tab meeting screen, pairing positions with fragments in getItem and with titles in
 * getPageTitle: 0 is information, 1 documents, 2 members and 3 public minutes. It keeps no
 * fragment references; each getItem call returns a new instance from the tab's factory method.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alretix.gui.R;
import com.alretix.gui.main.talk.meeting.MeetingTabDocumentsFragment;
import com.alretix.gui.main.talk.meeting.MeetingTabInfoFragment;
import com.alretix.gui.main.talk.meeting.MeetingTabMembersFragment;
import com.alretix.gui.main.talk.meeting.MeetingTabMinutePublicFragment;

public class AdapterMeeting extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the tab title strings.
     */
    private Context context;

    public AdapterMeeting(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 3 fall back to the information title, matching the default branch
        // in getItem.
        switch (position) {
            case 0:
                return context.getString(R.string.tab_information);
            case 1:
                return context.getString(R.string.tab_documents);
            case 2:
                return context.getString(R.string.tab_members);
            case 3:
                return context.getString(R.string.tab_minute_public);
            default:
                return context.getString(R.string.tab_information);
        }
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 1:
                fragment = MeetingTabDocumentsFragment.newInstance();
                break;
            case 2:
                fragment = MeetingTabMembersFragment.newInstance();
                break;
            case 3:
                fragment = MeetingTabMinutePublicFragment.newInstance();
                break;
            // The default covers position 0 and any out-of-range position, so information is the
            // fallback page.
            default:
                fragment = MeetingTabInfoFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Four bounds positions to 0 through 3, so within range the getItem default is reached
        // only by position 0.
        return 4;
    }
}
