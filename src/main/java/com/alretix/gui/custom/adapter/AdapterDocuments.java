/*
 * Lists meeting documents as rows titled "Document N.doc", where N is the row's position counted
 * from one. Only the size of the given list is used, and its strings are never read. A null list
 * gives no rows.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.gui.R;

import java.util.List;

public class AdapterDocuments extends RecyclerView.Adapter<AdapterDocuments.ADViewHolder>{


    private Context context;
    private List<String> documents;

    public AdapterDocuments(Context context, List<String> documents) {
        this.context = context;
        this.documents = documents;
    }

    @NonNull
    @Override
    public ADViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's root layout parameters from the XML are not
        // applied.
        return new ADViewHolder(View.inflate(parent.getContext(), R.layout.item_adapter_meeting_document,null));
    }

    @Override
    public void onBindViewHolder(@NonNull ADViewHolder holder, int position) {
        // Position 0 shows "Document 1.doc", and position 2 shows "Document 3.doc".
        holder.tvName.setText(String.format("Document %s.doc", holder.getAdapterPosition()+1));
    }

    @Override
    public int getItemCount() {
        return documents != null ? documents.size() : 0;
    }



    public static class ADViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView tvName;

        public ADViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_item_adapter_meeting_document_name);
        }
    }


}
