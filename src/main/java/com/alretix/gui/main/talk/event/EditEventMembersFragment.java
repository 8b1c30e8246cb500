/*
 * Fragment for the members page of the event editor; newInstance takes no arguments, and
 * onCreateView only inflates the members layout without attaching it, leaving the host to add it
 * to the container.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alretix.gui.R;

public class EditEventMembersFragment extends Fragment {

    public static EditEventMembersFragment newInstance() {
        return new EditEventMembersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_event_members, container, false);
    }
}
