/*
 * Binds a list of GenericContent.Item to rows inflated from fragment_item, writing each item's id
 * and content into two TextViews. Each holder remembers the item it last bound, and the click
 * listener installed on every bind reads that field, so a tap reports whatever the row shows at
 * the moment. The list reference is stored as given, so later changes to it appear only once the
 * adapter is notified.
 */
package com.alretix.gui.menu.forward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;
import com.alretix.gui.menu.forward.CountryItemFragment.OnListFragmentInteractionListener;
import com.alretix.gui.utility.dummy.GenericContent;

import java.util.List;

/**
 * Rows of CountryItemFragment: each item's id (the country prefix) and its text. A tap reports the
 * item and its position to the listener.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept as the caller's list, not a copy; may be null, which getItemCount treats as empty.
     */
    private final List<GenericContent.Item> mValues;
    /**
     * May be null, in which case taps on rows do nothing.
     */
    private final OnListFragmentInteractionListener mListener;

    public MyItemRecyclerViewAdapter(List<GenericContent.Item> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView attaches each row itself, so the inflated view must not be added to the
        // parent here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Holders are recycled across positions, so the item is replaced on every bind before the
        // texts and the listener use it.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(holder.mItem.id);
        holder.mContentView.setText(holder.mItem.content);

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // The position is read at tap time rather than taken from the bind, because rows
                // can move after binding; it is RecyclerView.NO_POSITION (-1) while a row is being
                // removed.
                mListener.onListFragmentInteraction(holder.mItem, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list (fragment created without arguments) shows no rows.
        return mValues != null ? mValues.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        /**
         * Not final because each bind overwrites it with the item now shown in this holder.
         */
        public GenericContent.Item mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.item_number);
            mContentView = view.findViewById(R.id.content);
        }
    }
}
