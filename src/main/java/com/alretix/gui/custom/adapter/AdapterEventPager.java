/*
 * Feeds a three-tab event screen. Position 1 is comments, 2 is gallery, and any other position,
 * including 0, falls to information, in both getItem and getPageTitle, so titles and fragments
 * stay paired. getItem builds a new fragment on each call and stores it in the matching field.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alretix.gui.R;
import com.alretix.gui.entity.ThreadsItem;
import com.alretix.gui.main.talk.event.EventTabCommentsFragment;
import com.alretix.gui.main.talk.event.EventTabGalleryFragment;
import com.alretix.gui.main.talk.event.EventTabInformationFragment;

public class AdapterEventPager extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the tab title strings.
     */
    private Context context;

    /**
     * Each field holds the last fragment built for its tab and is overwritten whenever getItem is
     * called for that position again.
     */
    private EventTabInformationFragment information;
    private EventTabCommentsFragment comments;
    private EventTabGalleryFragment gallery;

    public AdapterEventPager(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 1:
                comments = EventTabCommentsFragment.newInstance();
                fragment = comments;
                break;

            case 2:
                gallery = EventTabGalleryFragment.newInstance();
                fragment = gallery;
                break;

            // The default catches position 0 and any position outside the range.
            default:
                information = EventTabInformationFragment.newInstance();
                fragment = information;
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 1:
                return context.getString(R.string.event_tab_comments);

            case 2:
                return context.getString(R.string.event_tab_gallery);

            // This order mirrors getItem; changing one switch without the other would put the
            // wrong title on a page.
            default:
                return context.getString(R.string.event_tab_information);

        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    public void updateUI(ThreadsItem threadsItem) {

    }
}
