/*
 * Builds the members tab's view each time the fragment creates it: the inflated layout's
 * RecyclerView gets a vertical linear layout manager, a divider between rows, and an
 * AdapterMeetingMembers over a fixed list of three strings. The fragment holds no fields, so every
 * call to onCreateView starts from a new list and a new adapter.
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
import com.alretix.gui.custom.adapter.AdapterMeetingMembers;

import java.util.ArrayList;
import java.util.List;

/**
 * Members tab of a meeting: a vertical list of members.
 */
public class MeetingTabMembersFragment extends Fragment {

    /**
     * No Bundle is attached, so the fragment has no input to restore after recreation.
     */
    public static MeetingTabMembersFragment newInstance() {
        return new MeetingTabMembersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_tab_members, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_meeting_members);
        // Rows are laid out only once a layout manager is set; false keeps the first member at the
        // top.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // Fixed sample entries, as in the other mock-up tabs; one row each.
        List<String> members = new ArrayList<>();
        members.add("member_1");
        members.add("member_2");
        members.add("member_3");
        // The adapter gets a new list on every view creation, so no entries carry over when the
        // view is rebuilt.
        recyclerView.setAdapter(new AdapterMeetingMembers(getContext(), members));
        return view;
    }
}
