/*
 * Shows one photo per URL, loading each image with Glide into the row's ImageView when the row is
 * bound; the row count follows the list, with null treated as empty.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alretix.gui.R;

import java.util.List;

public class AdapterGallery extends RecyclerView.Adapter<AdapterGallery.AGVH> {

    private Context context;
    private List<String> urls;

    public AdapterGallery(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public AGVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AGVH(View.inflate(parent.getContext(), R.layout.item_agvh, null));
    }

    @Override
    public void onBindViewHolder(AGVH holder, int position) {
        // Glide is tied to the adapter's context. Loading into the same ImageView replaces any
        // earlier request on it, so a recycled row does not end up with the previous URL's
        // picture.
        Glide.with(context).load(urls.get(holder.getAdapterPosition())).into(holder.photo);
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return urls != null ? urls.size() : 0;
    }

    public static class AGVH extends RecyclerView.ViewHolder {
        /**
         * Found once at construction and reused on every bind.
         */
        ImageView photo;

        public AGVH(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.iv_item_agvh_photo);
        }
    }
}
