/*
 * Backs a RecyclerView list of chat users that can be filtered by text and tapped, and shows a
 * single placeholder row when the list is empty. advancedFilter swaps out the displayed list and
 * always searches the snapshot taken at construction. Every position-based lookup reads whatever
 * list is currently displayed. Binding fills each row from its model through the load helpers. The
 * check mark comes only from the model's own flags, so a click handler that changes them sees the
 * result when the row is rebound after the click.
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

public class ChatUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for the placeholder row; it must differ from the default type 0 that user rows get
     * from getItemViewType.
     */
    private final int EMPTY_VIEW = 10;

    /**
     * Taken from the parent when a user row is created and used by the binding helpers, so it is
     * set before any user row is bound.
     */
    private Context contx;

    /**
     * The list currently displayed; advancedFilter replaces it wholesale.
     */
    private List<ChatUserModel> mainUsersList = new ArrayList<>();
    /**
     * Snapshot of the initial users that every filter query searches.
     */
    private List<ChatUserModel> localUsersList = new ArrayList<>();
    private List<ChatUserModel> remoteUserList = new ArrayList<>();

    private boolean useMarkedAsLocal = false;
    private List<Long> markedAsLocal = new ArrayList<>();

    private List<Long> markedAsBusiness = new ArrayList<>();

    private Callback<ChatUserModel> callbackUserClick;

    /**
     * Displays the caller's list itself but filters a separate copy of its contents, so users
     * later added to the caller's list are shown yet never found by a filter.
     */
    public ChatUserAdapter(List<ChatUserModel> localUsers) {
        this.mainUsersList = localUsers;
        this.localUsersList.addAll(mainUsersList);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == EMPTY_VIEW) {
              // The placeholder is inflated without a parent, so layout params on its root are not
              // applied.
              return new EmptyVH(View.inflate(parent.getContext(), R.layout.item_adapter_no_data, null));
        }

        contx = parent.getContext();
        View mainView = LayoutInflater.from(contx).inflate(R.layout.item_user_chat, parent, false);

        return new UserChatVH(mainView);
    }

    public void setCallbackUserClick(Callback<ChatUserModel> callbackUserClick) {
        this.callbackUserClick = callbackUserClick;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        try {

            // The placeholder row has nothing to bind.
            if (mainUsersList.size() == 0) {
                return;
            }

            if (holder instanceof UserChatVH) {

                UserChatVH ucVH = (UserChatVH) holder;

                ChatUserModel model = mainUsersList.get(position);

                // cargar imagen
                loadImage(ucVH.ciPhoto, model, true, holder.itemView.getContext());
                // cargar extension
                loadExtension(((UserChatVH) holder), model);
                // cargar nombre

                loadName(ucVH, model);

                // cargar número de celular
                loadPhoneNumber(ucVH, model);

                // cargar el indicador de contacto local
                loadLocal(ucVH, model);

                // Must follow loadLocal: it can only force the indicator visible, so running it
                // first would let loadLocal hide a business indicator.
                loadBusiness(ucVH, model);

                showCheck(ucVH, mainUsersList.get(position));
            }
        } catch (Exception e) {
            // A binding error is printed and leaves the row partly bound instead of crashing the
            // list.
            e.printStackTrace();
        }
    }

    /**
     * Index 3 of texts is the indicator view; its label follows the business flag even when the
     * indicator stays hidden.
     */
    private void loadBusiness(UserChatVH ucVH, ChatUserModel model) {

        boolean isBusinessUser = false;
        for (int i = 0; i < markedAsBusiness.size(); i++) {
            if (markedAsBusiness.get(i) == model.getExtension()) {
                isBusinessUser = true;
                break;
            }
        }
        if (isBusinessUser) {
            ucVH.texts.get(3).setVisibility(View.VISIBLE);
        }

        ucVH.texts.get(3).setText(isBusinessUser ? R.string.indicator_local_contact_business : R.string.indicator_local_contact_simple);
    }

    /**
     * Sets the indicator's baseline visibility: visible only when local marking is on and
     * addLocalFoundedContacts marked this extension.
     */
    private void loadLocal(UserChatVH ucVH, ChatUserModel model) {

        if (useMarkedAsLocal) {
            boolean isLoaderLocal = false;
            for (int i = 0; i < markedAsLocal.size(); i++) {
                long iterExt = markedAsLocal.get(i);
                if (iterExt == model.getExtension()) {
                    isLoaderLocal = true;
                    break;
                }
            }

            ucVH.texts.get(3).setVisibility(isLoaderLocal ? View.VISIBLE : View.INVISIBLE);
        } else {
            ucVH.texts.get(3).setVisibility(View.INVISIBLE);
        }

    }


    @Override
    public int getItemCount() {
        // Reports one row when empty so the placeholder can appear.
        return mainUsersList.size() > 0 ? mainUsersList.size() : 1;
    }

    /**
     * Copies name and photos from each local contact onto the first displayed model with the same
     * extension and marks that extension as local. It searches the displayed list, so while a
     * filter is active only matching rows are updated, and nothing is refreshed here.
     */
    public void addLocalFoundedContacts(List<ChatUserModel> localContacts) {
        if (localContacts != null && localContacts.size() > 0) {
            for (int i = 0; i < localContacts.size(); i++) {
                ChatUserModel model = localContacts.get(i);
                for (int j = 0; j < mainUsersList.size(); j++) {
                    if (mainUsersList.get(j).getExtension() == model.getExtension()) {
                        mainUsersList.get(j).setName(model.getName());
                        mainUsersList.get(j).setPhotoUrl(model.getPhotoUrl());
                        mainUsersList.get(j).realmSet$mediumPhoto(model.realmGet$mediumPhoto());
                        mainUsersList.get(j).realmSet$thumbnailPhoto(model.realmGet$thumbnailPhoto());
                        markedAsLocal.add(model.getExtension());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marks every given extension as business; duplicates are kept and only add iterations to the
     * lookup.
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

    public void setUseMarkedAsLocal(boolean useMarkedAsLocal) {
        this.useMarkedAsLocal = useMarkedAsLocal;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the placeholder type while the list is empty, matching the single
        // row getItemCount reports.
        if (mainUsersList.size() == 0) {
            return EMPTY_VIEW;
        }
        return super.getItemViewType(position);
    }

    private class EmptyVH extends RecyclerView.ViewHolder {

        EmptyVH(View itemView) {
            super(itemView);
        }
    }

    class UserChatVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        MaddogCircleImageView ciPhoto;
        ImageView ivChecked;

        /**
         * Holds the extension, name, phone and indicator views at indices 0 to 3; the load helpers
         * address them by these indices.
         */
        List<AppCompatTextView> texts;


        UserChatVH(View itemView) {
            super(itemView);
            ciPhoto = itemView.findViewById(R.id.civ_photo);
            ivChecked = itemView.findViewById(R.id.iv_checked);

            texts = new ArrayList<>();
            texts.add(itemView.findViewById(R.id.tv_extension));
            texts.add(itemView.findViewById(R.id.tv_name));
            texts.add(itemView.findViewById(R.id.tv_phone_number));
            texts.add(itemView.findViewById(R.id.tv_item_indicator_local));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks on rows that are being removed or not yet laid out.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (callbackUserClick != null) {
                callbackUserClick.done(mainUsersList.get(getAdapterPosition()));
            }
            // Rebinds so showCheck reflects any flag the callback changed on the model.
            notifyItemChanged(getAdapterPosition());
        }
    }

    private void showCheck(UserChatVH holder, ChatUserModel chatUserModel) {
        // Participants get a close icon on a different background, and the mark shows only when
        // isChecked is set.
        boolean isParticipant = chatUserModel.isParticipant;
        holder.ivChecked.setImageResource(isParticipant ? R.drawable.ic_close_white : R.drawable.ic_done_white);
        holder.ivChecked.setBackground(AppCompatResources
                .getDrawable(contx, isParticipant ? R.drawable.button_dial_circle_2 : R.drawable.circulo_background_chat_usuario));
        holder.ivChecked.setVisibility(chatUserModel.isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    private void loadPhoneNumber(UserChatVH holder, ChatUserModel chatUserModel) {
        // Without a prefix only a plus sign precedes the number; otherwise any plus in the prefix
        // is dropped and one is re-added, so "+51" and "51" both yield "+51" followed by the
        // number.
        if (chatUserModel.realmGet$prefix() == null) {
            holder.texts.get(2).setText(String.format("%1$s%2$s", "+", chatUserModel.getPhoneNumber()));
        } else {
            String prefix = chatUserModel.realmGet$prefix().replace("+", "");
            holder.texts.get(2).setText("+" + prefix + chatUserModel.getPhoneNumber());
        }
    }

    public void advancedFilter(String newText) {
        // Matching is a case-insensitive substring search over name, then phone, then the
        // extension with dashes removed; the else-if chain adds each user at most once.
        final ArrayList<ChatUserModel> filteredList = new ArrayList<>();
        if (newText != null && newText.length() != 0) {
            for (ChatUserModel userModel : localUsersList) {
                if (userModel.getName() != null && userModel.getName().toLowerCase().contains(newText.toLowerCase())) {
                    filteredList.add(userModel);
                } else if (userModel.getPhoneNumber() != null && userModel.getPhoneNumber().toLowerCase().contains(newText.toLowerCase())) {
                    filteredList.add(userModel);
                } else if (AppUtil.formatAnnexLong(userModel.getExtension()).replace("-", "").toLowerCase().contains(newText.toLowerCase())) {
                    filteredList.add(userModel);
                }
            }
        } else {
            // Null or empty text shows the snapshot together with remoteUserList.
            mainUsersList = localUsersList;
            mainUsersList.addAll(remoteUserList);
            notifyDataSetChanged();
            return;
        }

        // Results always come from the construction-time snapshot, so a narrower query does not
        // depend on the previous result.
        mainUsersList = filteredList;
        notifyDataSetChanged();
    }

    private void loadName(UserChatVH holder, ChatUserModel chatUserModel) {
        String name = chatUserModel.getName();
        if (name == null || name.isEmpty()) {
            // A missing or empty name falls back to the app name.
            name = contx.getString(R.string.app_name);
        }
        holder.texts.get(1).setText(name);
    }

    private void loadExtension(UserChatVH holder, ChatUserModel chatUserModel) {
        holder.texts.get(0).setText(AppUtil.formatAnnex(String.valueOf(chatUserModel.getExtension())));
    }

    /**
     * Resets the view to the person icon before checking the URL, so rows without an image URL or
     * with a failed download show the default. The tag set here lets the async callback discard a
     * result meant for an earlier binding of a recycled view.
     */
    private void loadImage(MaddogCircleImageView ciPhoto, ChatUserModel model, boolean isLocal, Context context) {

        String source = "thumb";

        String photo = Strings.getChatUserPhoto(model, source);
        ciPhoto.setTag(R.id.civ_photo, photo);

        ciPhoto.setImageDrawable(AppCompatResources.getDrawable(contx, R.drawable.ic_person));

        if (Strings.isStringImageUrl(photo)) {
            new ImageLoaderManager(context)
                    .setSource(photo)
                    .loadImageAsync((bitmap -> {
                        // Skip the result if the row has since been bound to another photo.
                        if (!photo.equals(ciPhoto.getTag(R.id.civ_photo))) return;
                        if (bitmap != null) {
                            ciPhoto.setImageBitmap(bitmap);
                        } else {
                            ciPhoto.setImageDrawable(AppCompatResources.getDrawable(contx, R.drawable.ic_person));
                        }
                    }));
        }
    }
}
