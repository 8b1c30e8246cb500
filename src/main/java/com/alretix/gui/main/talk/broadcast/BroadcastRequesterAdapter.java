/*
 * Shows broadcast requesters in a RecyclerView, one row per user with name, formatted extension,
 * phone number and a photo loaded asynchronously. Tapping a row opens a dialog with cancel, deny
 * and confirm buttons. Deny and confirm store the row's adapter position in _position and pass the
 * user, paired with false or true, to the supplied callback. The caller can then read that
 * position through getUserRowPosition and drop the row with removePosition. The list given to the
 * constructor is stored directly, so removals also change the caller's list.
 */
package com.alretix.gui.main.talk.broadcast;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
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

/**
 * Adaptador de muestra de los solicitantes de la difusión
 */
public class BroadcastRequesterAdapter extends RecyclerView.Adapter<BroadcastRequesterAdapter.BRQA> {

    private List<ChatUserModel> requests;
    private Context context;
    /**
     * Receives the chosen user and the decision: true for confirm, false for deny.
     */
    Callback<Pair<ChatUserModel,Boolean>> callback;
    /**
     * Adapter position of the row last denied or confirmed; it stays 0 until a choice is made.
     */
    int _position;


    public BroadcastRequesterAdapter(Context context, List<ChatUserModel> chatUserModelList, Callback<Pair<ChatUserModel,Boolean>> callback) {
        this.context = context;
        this.requests = chatUserModelList;
        this.callback = callback;
    }

    @Override
    public BRQA onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BRQA(View.inflate(parent.getContext(), R.layout.item_requester, null));
    }

    /**
     * Asociar la información de cada solicitante a su fila
     *
     * @param holder   ViewHolder
     * @param position int position
     */
    @Override
    public void onBindViewHolder(BRQA holder, int position) {
        // Reads the index this row is being bound to.
        final ChatUserModel model = requests.get(position);

        holder.name.setText(model.getName());

        holder.extension.setText(AppUtil.formatAnnexLong(model.getExtension()));
        // Prefix and number are joined with no separator, so prefix 34 and number 600111222 show
        // as +34600111222.
        holder.phone.setText("+"+model.realmGet$prefix()+model.getPhoneNumber());
        String url = Strings.getChatUserPhoto(model, "thumb");
        if (url != null && !url.isEmpty()) {
            // The URL tag records which image this recycled row now expects, and the placeholder
            // shows until the load ends.
            holder.photo.setTag(R.id.civ_photo, url);
            holder.photo.setImageResource(R.drawable.ic_person);
            new ImageLoaderManager(holder.itemView.getContext().getApplicationContext()).setDefaultImage(R.drawable.ic_person).setSource(url).loadImageAsync(bitmap -> {
                // The result is applied only if the row still holds the same URL, so a slow load
                // for a recycled row cannot overwrite a newer user's photo.
                if (url.equals(holder.photo.getTag(R.id.civ_photo))) {
                    if (bitmap != null) holder.photo.setImageBitmap(bitmap);
                    else holder.photo.setImageResource(R.drawable.ic_person);
                }
            });

        } else {
            // Clearing the tag makes any pending load from an earlier binding fail the URL check
            // above.
            holder.photo.setTag(R.id.civ_photo, null);
            holder.photo.setImageResource(R.drawable.ic_person);
        }

        holder.container.setOnClickListener((view) -> {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.dialog_accept_request_broadcast);
            alert.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.action_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The position is read at click time rather than taken from bind time, because
                    // earlier removals may have shifted the rows.
                    _position = holder.getAdapterPosition();
                    // The model captured when the row was bound is handed back with false for a
                    // denial.
                    callback.done(Pair.create(model,false));
                }
            });

            alert.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirm follows the same steps as deny but reports true.
                    _position = holder.getAdapterPosition();
                    callback.done(Pair.create(model,true));
                }
            });

            alert.show();

        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return requests != null ? requests.size() : 0;
    }

    public void removePosition(int position) {
        // The row leaves the shared list first, then the notify call animates it out; an index
        // outside the list makes remove throw.
        requests.remove(position);
        notifyItemRemoved(position);
    }

    public List<ChatUserModel> getMembers() {
        // With a null list this returns a new empty list that the adapter does not keep, so
        // additions to it are never shown.
        return requests == null ? new ArrayList<>() : requests;
    }

    public static class BRQA extends RecyclerView.ViewHolder {

        RelativeLayout container;
        MaddogCircleImageView photo;
        TextView extension;
        TextView name;
        TextView phone;

        public BRQA(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.lay_row_edit_group_mambers_container);
            photo = (MaddogCircleImageView) v.findViewById(R.id.civ_photo);
            extension = (TextView) v.findViewById(R.id.tv_extension);
            name = (TextView) v.findViewById(R.id.tv_name);
            phone = (TextView) v.findViewById(R.id.tv_phone_number);
        }
    }

    /**
     * Returns the position saved by the last deny or confirm, ready to pass to removePosition.
     */
    public int getUserRowPosition() {
        return _position;
    }
}
