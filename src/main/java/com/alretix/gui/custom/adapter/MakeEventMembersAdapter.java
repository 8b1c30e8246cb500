/*
 * Shows a horizontal-or-grid list of chat users as circular photos in a RecyclerView. Members are
 * appended through addNewMembers and read back with getMembers. A long press on a photo asks for
 * confirmation before removePosition drops that member. Each photo starts loading asynchronously
 * when its row is bound, and the callback checks the row before it draws anything.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.model.ChatUserModel;
import com.alretix.gui.R;
import com.alretix.gui.custom.widget.MaddogCircleImageView;
import com.alretix.util.AppUtil;
import com.alretix.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class MakeEventMembersAdapter extends RecyclerView.Adapter<MakeEventMembersAdapter.MEMAVH> {

    private Context context;
    private List<ChatUserModel> members;

    public MakeEventMembersAdapter(Context context) {
        this.context = context;
        members = new ArrayList<>();
    }


    @Override
    public MEMAVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MEMAVH(View.inflate(parent.getContext(), R.layout.item_adapter_make_event_members, null));
    }

    @Override
    public void onBindViewHolder(MEMAVH holder, int position) {
        // The model is looked up by the holder's adapter position, and the lambdas below capture
        // this same instance for the async and dialog callbacks.
        ChatUserModel model = members.get(holder.getAdapterPosition());
        String photo =  Strings.getChatUserPhoto(model, "thumb");
        if(Strings.isStringImageUrl(photo)){
            new ImageLoaderManager(holder.itemView.getContext())
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(photo)
                    .loadImageAsync(bmp ->{
                        // By the time the bitmap arrives, this holder may show a different member
                        // or none at all. The check compares model identity, not position. For
                        // example, if member 2 was removed meanwhile, current becomes NO_POSITION
                        // or points at another model, and the image is dropped.
                        int current = holder.getAdapterPosition();
                        if(current == RecyclerView.NO_POSITION || current >= members.size() || members.get(current) != model){
                            return;
                        }
                        if(bmp != null){
                            holder.photo.setImageBitmap(bmp);
                        }else {
                            holder.photo.setImageResource(R.drawable.ic_person);
                        }
                    });
        }else {
            holder.photo.setImageResource(R.drawable.ic_person);
        }

        // The listener is set again on every bind, so the dialog always names the model bound to
        // this row right now.
        holder.photo.setOnLongClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(model.getName() + " (" + AppUtil.formatAnnexLong(model.getExtension()) + ") " + context.getString(R.string.delete_member_message));
            builder.setPositiveButton(R.string.action_confirm, (dialog, which) -> {
                dialog.dismiss();
                // The position is read when the user confirms, not when the row was bound, because
                // earlier removals shift the rows below them.
                removePosition(holder.getAdapterPosition());
            });
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * The position must be in range for members. notifyItemRemoved lets the list animate the gap
     * and renumber the rows that follow.
     */
    public void removePosition(int position) {
        members.remove(position);
        notifyItemRemoved(position);
    }

    public static class MEMAVH extends RecyclerView.ViewHolder {
        MaddogCircleImageView photo;

        public MEMAVH(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.civ_item_make_event_members);
        }

    }

    /**
     * New members are appended in order after the existing ones, and duplicates are not checked.
     */
    public void addNewMembers(List<ChatUserModel> newMembers) {
        for (int position = 0; newMembers.size()> position; position++){
            members.add(newMembers.get(position));
        }
    }

    /**
     * Callers receive the adapter's own list, so any change they make shows up on the next bind.
     */
    public List<ChatUserModel> getMembers(){
        return members==null? new ArrayList<>() : members;
    }
}
