/*
 * Gives a RecyclerView one inflated member row per string in the list handed to the constructor;
 * the count follows the list size, and a null list yields no rows.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;

import java.util.List;

public class AdapterMeetingMembers extends RecyclerView.Adapter<AdapterMeetingMembers.AMMViewHolder> {

    private Context context;
    private List<String> members;

    public AdapterMeetingMembers(Context context, List<String> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public AMMViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the RecyclerView.
        return new AMMViewHolder(View.inflate(parent.getContext(), R.layout.item_adapter_meeting_member, null));
    }

    @Override
    public void onBindViewHolder(@NonNull AMMViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The list is kept as passed, so the count follows the caller's changes once the caller
        // notifies the adapter.
        return members != null ? members.size() : 0;
    }

    /**
     * Holds only the row view; no child views are looked up.
     */
    public static class AMMViewHolder extends RecyclerView.ViewHolder {

        public AMMViewHolder(View itemView) {
            super(itemView);
        }
    }
}
