package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.alretix.gui.R;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

/**
 * Information tab of the event edit screen: subject, activity with its #hashtags coloured, and
 * public or private. Like the rest of the edit screen it saves nothing.
 */
public class EditEventInfoFragment extends Fragment {

    private TextInputEditText activityEt;

    public static EditEventInfoFragment newInstance() {
        return new EditEventInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False because the pager adds the view itself.
        View view = inflater.inflate(R.layout.fragment_edit_event_info, container, false);
        activityEt = view.findViewById(R.id.et_edit_event_activity);
        HashTagHelper.Creator.create(ContextCompat.getColor(requireContext(), R.color.colorPrimary), null).handle(activityEt);
        return view;
    }
}
