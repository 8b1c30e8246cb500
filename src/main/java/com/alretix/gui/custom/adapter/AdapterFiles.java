/*
 * Supplies a RecyclerView with one inflated file row per URL in the list given to the constructor;
 * the row count follows the list size, and a null list is treated as empty.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;

import java.util.List;

public class AdapterFiles extends RecyclerView.Adapter<AdapterFiles.AFilesHolder> {

    private Context context;
    private List<String> urls;

    public AdapterFiles(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public AFilesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the RecyclerView.
        return new AFilesHolder(View.inflate(parent.getContext(), R.layout.item_adapter_files, null));
    }

    @Override
    public int getItemCount() {
        // The list is the caller's own instance, so rows change only after the caller notifies the
        // adapter.
        return urls != null ? urls.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull AFilesHolder holder, int position) {

    }

    /**
     * Holds only the row view; no child views are looked up.
     */
    public static class AFilesHolder extends RecyclerView.ViewHolder {
        public AFilesHolder(View itemView) {
            super(itemView);
        }
    }
}
