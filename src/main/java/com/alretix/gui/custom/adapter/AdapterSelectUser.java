/*
 * Backs a RecyclerView list in which the user taps rows to select or deselect chat users,
 * optionally capped at a maximum count. Selection is tracked only as a list of extensions, so a
 * row counts as selected when its model's extension is in that list. getSelectedUsers rebuilds the
 * chosen models from the displayed list on demand. Each tap reports the change through the pair
 * callback before updating the selection and rebinding the row. Extensions recorded by
 * addLocalFoundedContacts and addBusinessUsers decide the per-row indicator label when rows are
 * bound.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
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

public class AdapterSelectUser extends RecyclerView.Adapter<AdapterSelectUser.AUCCGVH> {

    private Context context;
    /**
     * Invoked with true when a tap would push the selection past limitSelected; if it is left
     * null, a rejected tap is silently ignored.
     */
    private Callback<Boolean> callbackIsLimitReached = null;
    private List<ChatUserModel> users;
    /**
     * -1 means no cap; any value of zero or more is the maximum number of selected extensions, so
     * 0 rejects every new selection.
     */
    private int limitSelected = -1;
    /**
     * Selection is compared by extension value, so two models with the same extension select and
     * deselect together.
     */
    private List<Long> selectedExtensions;
    private List<ChatUserModel> selectedUsers;
    private boolean useMarkedAsLocal = false;
    /**
     * Extensions matched by addLocalFoundedContacts; duplicates can accumulate, which only adds
     * iterations to the linear lookup during binding.
     */
    private List<Long> markedAsLocal = new ArrayList<>();

    private List<Long> markedAsBusiness = new ArrayList<>();

    /**
     * Receives (true, user) on select and (false, user) on deselect; it is called without a null
     * check, so it must be set before any row can be clicked.
     */
    private Callback<Pair<Boolean, ChatUserModel>> callback;

    /**
     * Keeps the caller's list itself, so the caller and this adapter share it, including the edits
     * addLocalFoundedContacts makes to its models.
     */
    public AdapterSelectUser(Context context, List<ChatUserModel> selectableUsers) {
        this.context = context;
        this.users = selectableUsers;
        this.selectedExtensions = new ArrayList<>();
        this.selectedUsers = new ArrayList<>();
    }

    /**
     * The limit only applies to new selections; deselecting is always allowed.
     */
    public void setLimitSelectedCallback(Callback<Boolean> callbackIsLimitReached, int limit) {
        this.limitSelected = limit;
        this.callbackIsLimitReached = callbackIsLimitReached;
    }

    public void setCallback(Callback<Pair<Boolean, ChatUserModel>> callback) {
        this.callback = callback;
    }

    /**
     * Pre-selects users, adding each extension once even if several models share it; nothing here
     * notifies the view, so call it before binding or refresh afterwards.
     */
    public void setSelectedExtensions(List<ChatUserModel> selectedUsers) {
        this.selectedUsers.addAll(selectedUsers);
        for (int i = 0; i < selectedUsers.size(); i++) {
            ChatUserModel model = selectedUsers.get(i);
            long validDigit = model.getExtension();
            if (!this.selectedExtensions.contains(validDigit)) {
                this.selectedExtensions.add(validDigit);
            }
        }
    }

    /**
     * Walks the displayed list in order and keeps models whose extension is selected, so a
     * selected extension with no row is not returned, and every row sharing a selected extension
     * is.
     */
    public List<ChatUserModel> getSelectedUsers() {
        List<ChatUserModel> validUsers = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            ChatUserModel model = users.get(i);
            if (isExtensionSelected(model.getExtension())) {
                validUsers.add(model);
            }
        }
        return validUsers;
    }


    /**
     * Returns the live backing list, not a copy, unlike getCurrentUsers.
     */
    public List<ChatUserModel> getUsersWithoutValidate() {
        return this.users;
    }

    @NonNull
    @Override
    public AUCCGVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_chat, parent, false);
        return new AUCCGVH(view);
    }

    public void setUseMarkedAsLocal(boolean useMarkedAsLocal) {
        this.useMarkedAsLocal = useMarkedAsLocal;
    }

    /**
     * For each local contact, copies its name and photos onto the first displayed model with the
     * same extension and marks that extension as local; contacts with no matching row are skipped,
     * and no rows are refreshed here.
     */
    public void addLocalFoundedContacts(List<ChatUserModel> localContacts) {
        if (localContacts != null && localContacts.size() > 0) {
            for (int i = 0; i < localContacts.size(); i++) {
                ChatUserModel model = localContacts.get(i);
                for (int j = 0; j < users.size(); j++) {
                    if (users.get(j).getExtension() == model.getExtension()) {
                        users.get(j).setName(model.getName());
                        users.get(j).setPhotoUrl(model.getPhotoUrl());
                        users.get(j).realmSet$mediumPhoto(model.realmGet$mediumPhoto());
                        users.get(j).realmSet$thumbnailPhoto(model.realmGet$thumbnailPhoto());
                        markedAsLocal.add(model.getExtension());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Records every given extension as business without checking it against the displayed users.
     */
    public void addBusinessUsers(List<ChatUserModel> localUsersResponse) {
        if (localUsersResponse != null && !localUsersResponse.isEmpty()) {
            for (int i = 0; i < localUsersResponse.size(); i++) {
                ChatUserModel model = localUsersResponse.get(i);
                long ext = model.getExtension();
                markedAsBusiness.add(ext);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AUCCGVH holder, int position) {
        // Reads the holder's current adapter position rather than the position argument.
        ChatUserModel model = users.get(holder.getAdapterPosition());
        String prefix = "";
        if (model.realmGet$prefix() != null) {
            // Any plus sign in the stored prefix is dropped and one is added back below, so prefix
            // "+51" or "51" with phone "987" both show "+51987".
            prefix = model.realmGet$prefix().replace("+", "");
        }

        holder.tvCelular.setText("+" + prefix + model.getPhoneNumber());
        String name = model.getName();
        if (name == null || name.isEmpty()) {
            // A missing or empty name falls back to the app name.
            name = context.getString(R.string.app_name);
        }
        holder.tvNombre.setText(name);
        holder.tvAnexo.setText(AppUtil.formatAnnexLong(model.getExtension()));
        boolean isSelected = isExtensionSelected(model.getExtension());
        holder.ivSeleccionado.setImageResource(R.drawable.ic_done_white);
        holder.ivSeleccionado.setBackground(AppCompatResources.getDrawable(context, R.drawable.circulo_background_chat_usuario));
        holder.ivSeleccionado.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        // Sets a baseline visibility from local marking, which only counts when enabled; the
        // business check below can still override it.
        if (useMarkedAsLocal) {
            boolean isUserLocal = false;
            for (int i = 0; i < markedAsLocal.size(); i++) {
                long iterExt = markedAsLocal.get(i);
                if (iterExt == model.getExtension()) {
                    isUserLocal = true;
                    break;
                }
            }
            holder.tvIndicatorLocal.setVisibility(isUserLocal ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.tvIndicatorLocal.setVisibility(View.INVISIBLE);
        }

        boolean isBusinessUser = false;
        for (int i = 0; i < markedAsBusiness.size(); i++) {
            if (markedAsBusiness.get(i) == model.getExtension()) {
                isBusinessUser = true;
                break;
            }
        }

        // Business users show the indicator even when local marking is off or they are not local,
        // so this must run after the local check.
        if (isBusinessUser) {
            holder.tvIndicatorLocal.setVisibility(View.VISIBLE);
        }

        // The label text follows the business flag whether or not the indicator ended up visible.
        holder.tvIndicatorLocal.setText(isBusinessUser ? R.string.indicator_local_contact_business : R.string.indicator_local_contact_simple);

        String source = "thumb";

        final String photo = Strings.getChatUserPhoto(model, source);
        // Tagging the view with the requested photo lets the async result detect that the recycled
        // view has since been bound to another user.
        holder.civFoto.setTag(R.id.civ_photo, photo);

        if (Strings.isStringImageUrl(photo)) {
            // Shows the placeholder while loading so a recycled view does not keep the previous
            // user's photo.
            holder.civFoto.setImageResource(R.drawable.ic_person);

            new ImageLoaderManager(holder.itemView.getContext())
                           .setDefaultImage(R.drawable.ic_person)
                           .setSource(photo)
                           .loadImageAsync((bitmap -> {
                               // Drops a result for a photo this view no longer shows.
                               if (!photo.equals(holder.civFoto.getTag(R.id.civ_photo))) {
                                   return;
                               }
                               if (bitmap != null) {
                                   holder.civFoto.setImageBitmap(bitmap);
                               } else {
                                   holder.civFoto.setImageResource(R.drawable.ic_person);
                               }
                           }));

        } else {
            holder.civFoto.setImageResource(R.drawable.ic_person);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows.
        return this.users != null ? this.users.size() : 0;
    }

    /**
     * Linear scan of the selected extensions, matched by value.
     */
    private boolean isExtensionSelected(long extension) {
        boolean isSelected = false;
        for (int i = 0; i < selectedExtensions.size(); i++) {
            long iterExt = selectedExtensions.get(i);
            if (iterExt == extension) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Obtiene la lista de usuarios actual.
     */
    public List<ChatUserModel> getCurrentUsers() {
        // Returns a new list holding the same model objects, empty when users is null or empty, so
        // callers can reorder it without affecting the adapter.
        List<ChatUserModel> currentUsers = new ArrayList<>();

        if (this.users != null && this.users.size() > 0) {
            currentUsers.addAll(this.users);
        }

        return currentUsers;
    }

    /**
     * Removes the user's extension from the selection by value and returns the index of the first
     * displayed row with that extension. It returns -1 and leaves the selection unchanged when no
     * row matches. Nothing is refreshed here, so the caller can use the index to update that row.
     */
    public int removeSelectedUser(ChatUserModel selectedUser) {
        int toret = -1;

        for (int i = 0; i < users.size(); i++) {
            long iterExtension = users.get(i).getExtension();

            if (iterExtension == selectedUser.getExtension()) {
                selectedExtensions.remove(selectedUser.getExtension());
                toret = i;
                break;
            }
        }
        return toret;
    }

    /**
     * Each row listens for clicks on its whole view to toggle that user's selection.
     */
    public class AUCCGVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        MaddogCircleImageView civFoto;
        AppCompatTextView tvAnexo;
        AppCompatTextView tvNombre;
        AppCompatTextView tvCelular;
        AppCompatTextView tvIndicatorLocal;

        ImageView ivSeleccionado;

        public AUCCGVH(View v) {
            super(v);
            civFoto = v.findViewById(R.id.civ_photo);
            tvAnexo = v.findViewById(R.id.tv_extension);
            tvNombre = v.findViewById(R.id.tv_name);
            tvIndicatorLocal = v.findViewById(R.id.tv_item_indicator_local);
            tvCelular = v.findViewById(R.id.tv_phone_number);
            ivSeleccionado = v.findViewById(R.id.iv_checked);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            eventoMarcarUsuario();
        }

        private void eventoMarcarUsuario() {
            // Ignores taps on a row that is being removed or not yet laid out.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            ChatUserModel user = users.get(getAdapterPosition());

            if (isExtensionSelected(user.getExtension())) {
                // The callback runs before the extension is removed, so a call to getSelectedUsers
                // from inside it still includes this user.
                callback.done(Pair.create(false, user));
                for (int i = 0; i < selectedExtensions.size(); i++) {
                    long iterExt = selectedExtensions.get(i);
                    if (iterExt == user.getExtension()) {
                        // Removes by index, and only the first match.
                        selectedExtensions.remove(i);
                        break;
                    }
                }
            } else {
                if (limitSelected > -1) {

                    // With limit 3 and 3 already selected, 3 + 1 > 3 rejects the tap; with 2
                    // selected, 2 + 1 = 3 is allowed.
                    if (selectedExtensions.size() + 1 > limitSelected) {
                        if (callbackIsLimitReached != null) {
                            callbackIsLimitReached.done(true);
                        }
                    } else {
                        callback.done(Pair.create(true, user));
                        selectedExtensions.add(user.getExtension());
                    }
                } else {
                    callback.done(Pair.create(true, user));
                    selectedExtensions.add(user.getExtension());
                }
            }
            // Rebinds the row so the check mark reflects the new state; after a rejected tap it
            // just redraws the row unchanged.
            AdapterSelectUser.this.notifyItemChanged(getAdapterPosition());
        }
    }
}
