/*
 * Fragment for the requests page of the event editor: onCreateView inflates its layout, finds the
 * label for when nothing is pending and the list of requesters, and gives that list a vertical
 * linear layout before returning the view.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;

public class EditEventRequestsFragment extends Fragment {

    private AppCompatTextView noPendingTv;
    private RecyclerView requestersRv;

    public static EditEventRequestsFragment newInstance() {
        return new EditEventRequestsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_event_requests, container, false);
        noPendingTv = (AppCompatTextView) view.findViewById(R.id.tv_edit_event_requests_no);
        requestersRv = (RecyclerView) view.findViewById(R.id.recycler_edit_event_requests);
        // A RecyclerView lays out nothing until it has a layout manager; this vertical,
        // non-reversed one stacks requesters top to bottom.
        requestersRv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        return view;
    }
}
