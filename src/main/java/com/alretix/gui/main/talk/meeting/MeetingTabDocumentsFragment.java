/*
 * Builds the documents tab's view each time the fragment creates it: the inflated layout's
 * RecyclerView gets a vertical linear layout manager, a divider between rows, and an
 * AdapterDocuments over a fixed list of three strings. The fragment keeps no fields, so every call
 * to onCreateView builds a fresh list and a fresh adapter.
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
import com.alretix.gui.custom.adapter.AdapterDocuments;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents tab of a meeting: a vertical list of documents.
 */
public class MeetingTabDocumentsFragment extends Fragment {

    /**
     * Takes no arguments and puts nothing in a Bundle, so there is no input for the fragment to
     * restore after recreation.
     */
    public static MeetingTabDocumentsFragment newInstance() {
        return new MeetingTabDocumentsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_tab_documents, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_meeting_documents);
        // Rows cannot be laid out until a layout manager is set; false keeps the first item at the
        // top instead of reversing the order.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        // Fixed sample entries, as in the other mock-up tabs; the adapter names the rows by
        // position.
        List<String> documents = new ArrayList<>();
        documents.add("document_1");
        documents.add("document_2");
        documents.add("document_3");
        // A new adapter over a new list is made on every view creation, so nothing carries over
        // when the view is rebuilt.
        recyclerView.setAdapter(new AdapterDocuments(getContext(), documents));
        return view;
    }
}
