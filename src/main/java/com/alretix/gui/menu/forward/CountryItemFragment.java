/*
 * Shows a list of GenericContent.Item entries in a RecyclerView and reports the chosen entry to
 * the hosting activity. A caller builds it through newInstance, which packs the column count and
 * the list into the arguments bundle. onCreate unpacks them, onAttach takes the host as the
 * listener, and onCreateView hands the list and the listener to MyItemRecyclerViewAdapter. The
 * host must implement OnListFragmentInteractionListener, or attaching fails.
 */
package com.alretix.gui.menu.forward;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;
import com.alretix.gui.utility.dummy.GenericContent;

import java.io.Serializable;
import java.util.List;

public class CountryItemFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_DATA = "data-content";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    private List<GenericContent.Item> list;

    /**
     * The list is stored with putSerializable, so the List passed in must be a Serializable
     * implementation such as ArrayList; any other kind makes the cast throw ClassCastException.
     */
    public static CountryItemFragment newInstance(int columnCount, List<GenericContent.Item> list) {
        CountryItemFragment fragment = new CountryItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(ARG_DATA, (Serializable) list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mColumnCount stays 1 and list stays null.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            list = (List<GenericContent.Item>) getArguments().getSerializable(ARG_DATA);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A count of 0 or 1 gives a single vertical list with dividers; a count of 3 gives a
            // three-column grid without dividers.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter only shows items if the inflated root is a RecyclerView; any other
            // layout root is returned without one.
            recyclerView.setAdapter(new MyItemRecyclerViewAdapter(list, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
         // mListener must be set here, before onCreateView passes it to the adapter.
         if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * ForwardActivity reads pos as an index into its own country list, so the order must match
         * the list given to newInstance.
         */
        void onListFragmentInteraction(GenericContent.Item item, int pos);
    }
}
