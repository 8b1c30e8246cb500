/*
 * Shows the current members of a chat in a RecyclerView, each with a formatted extension, a name
 * and a round photo. The adapter owns its own list. setUsers, addUser and removeUser change it
 * without sending change notifications, and removeUser returns the index it removed for the
 * caller's notify call. Photos load asynchronously and are guarded by a view tag, so a late result
 * cannot land on a recycled row. Tapping a photo hands that member to the click callback when one
 * is set.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.utility.Callback;
import com.alretix.gui.R;
import com.alretix.gui.custom.widget.MaddogCircleImageView;
import com.alretix.util.AppUtil;
import com.alretix.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class AdapterCurrentMembers extends RecyclerView.Adapter<AdapterCurrentMembers.ACMVH> {

    private List<ChatUserModel> users;
    private Context context;
    private Callback<ChatUserModel> clickCallback;

    public AdapterCurrentMembers(Context context) {
        this.context = context;
        users = new ArrayList<>();
    }

    public void setClickCallback(Callback<ChatUserModel> clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setUsers(List<ChatUserModel> members) {
        this.users.clear();
        this.users.addAll(members);
    }

    @NonNull
    @Override
    public ACMVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ACMVH(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adapter_current_members,
                        parent,
                        false));
    }

    @Override
    public void onBindViewHolder(@NonNull ACMVH holder, int position) {

        // Uses the holder's current adapter position to read the member.
        final ChatUserModel user = users.get(holder.getAdapterPosition());
        holder.extensionTv.setText(AppUtil.formatAnnexLong(user.getExtension()));
        holder.nameTv.setText(user.getName());

        //Carga de foto del usuario
        String uri = Strings.getChatUserPhoto(user, "thumb");
        // The tag records which photo this row expects, so the async callback can check whether it
        // still applies.
        holder.photo.setTag(R.id.civ_photo, uri);
        // Strings.getChatUserPhoto must not return null here, because isEmpty is called on the
        // result. The placeholder is shown while loading, so a recycled row never shows the
        // previous member's photo.
        if (!uri.isEmpty() && Strings.isStringImageUrl(uri)) {
            holder.photo.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person));
            new ImageLoaderManager(holder.itemView.getContext())
                    .setSource(uri)
                    .loadImageAsync(bitmap -> {
                        // Skip the result if the row has since been bound to another photo.
                        if (!uri.equals(holder.photo.getTag(R.id.civ_photo))) return;
                        if (bitmap != null)
                            holder.photo.setImageBitmap(bitmap);
                        else
                            holder.photo.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person));
                    });
        } else {
            holder.photo.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person));
        }

        // The listener is set again on every bind, so it always hands over the member currently
        // shown.
        holder.photo.setOnClickListener(view -> {
            if (clickCallback != null)
                clickCallback.done(user);
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it change what the
     * adapter shows.
     */
    public List<ChatUserModel> getCurrentMembers() {
        return users;
    }

    public void addUser(ChatUserModel user) {
        this.users.add(user);
    }

    /**
     * Removes only the first member whose extension matches and returns its former index, or -1
     * when none matches.
     */
    public int removeUser(ChatUserModel user) {
        int index = -1;
        for (int i = 0; i < this.users.size(); i++) {
            if (users.get(i).getExtension() == user.getExtension()) {
                this.users.remove(i);
                index = i;
                break;
            }
        }

        return index;
    }

    static class ACMVH extends RecyclerView.ViewHolder {

        AppCompatTextView extensionTv;
        AppCompatTextView nameTv;
        MaddogCircleImageView photo;

        public ACMVH(@NonNull View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.civ_item_photo);
            extensionTv = itemView.findViewById(R.id.tv_item_extension);
            nameTv = itemView.findViewById(R.id.tv_item_name);
        }
    }
}
