/*
 * Builds the public minutes tab's view each time the fragment creates it: the inflated layout's
 * RecyclerView gets a vertical linear layout manager, a divider between rows, and an AdapterFiles
 * over a fixed list of two strings. No fields are kept, so each onCreateView call starts from a
 * new list and a new adapter.
 */
package com.alretix.gui.main.talk.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Public minutes tab of a meeting: a vertical list of the minutes' files.
 */
public class MeetingTabMinutePublicFragment extends Fragment {

    /**
     * No Bundle is attached, so the fragment has no input to restore after recreation.
     */
    public static MeetingTabMinutePublicFragment newInstance() {
        return new MeetingTabMinutePublicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_tab_minute_public, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_meeting_minute_public);
        // The list shows nothing until a layout manager is set; false keeps the first file at the
        // top.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // Fixed sample entries, as in the other mock-up tabs; one row each.
        List<String> files = new ArrayList<>();
        files.add("minute_1");
        files.add("minute_2");
        // A new adapter over a new list is made on each view creation, so nothing carries over
        // when the view is rebuilt.
        recyclerView.setAdapter(new AdapterFiles(getContext(), files));
        return view;
    }
}
