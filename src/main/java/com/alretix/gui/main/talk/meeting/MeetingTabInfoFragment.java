package com.alretix.gui.main.talk.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alretix.gui.R;

/**
 * Information tab of a meeting; it only inflates its layout.
 */
public class MeetingTabInfoFragment extends Fragment {

    public static MeetingTabInfoFragment newInstance() {
        return new MeetingTabInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False because the pager adds the view itself.
        return inflater.inflate(R.layout.fragment_meeting_tab_info, container, false);
    }
}
