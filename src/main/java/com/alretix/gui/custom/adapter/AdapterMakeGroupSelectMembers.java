/*
 * Lists chat users for picking members and works in one of two modes, set by
 * setSingleSelectEnabled. In multi-select mode a row tap toggles that user in anexosMarcados,
 * matching users by the string form of their extension, and the row is redrawn so its check mark
 * follows the list. In single-select mode a tap only hands the user to callbackSingleSelect, and
 * the selection is left alone. Callers can seed the selection with setAnexosMarcados and read it
 * back through getAnexosMarcados, which returns the adapter's own list instance.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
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

public class AdapterMakeGroupSelectMembers extends RecyclerView.Adapter<AdapterMakeGroupSelectMembers.AUCCGVH> {

    /**
     * The rows shown; positions index straight into this list.
     */
    private List<ChatUserModel> usuariosChat;
    /**
     * The current selection, empty at first; membership is decided by extension, not by object
     * identity.
     */
    private List<ChatUserModel> anexosMarcados = new ArrayList<>();
    private Callback<ChatUserModel> callbackSingleSelect;
    /**
     * False from the constructor, so taps toggle the selection until single-select is switched on.
     */
    private boolean isSingleSelectEnabled;

    private Context context;

    public AdapterMakeGroupSelectMembers(List<ChatUserModel> usuariosChat) {
        this.usuariosChat = usuariosChat;
        this.isSingleSelectEnabled = false;
    }

    public void setCallbackSingleSelect(Callback<ChatUserModel> callbackSingleSelect) {
        this.callbackSingleSelect = callbackSingleSelect;
    }

    public void setSingleSelectEnabled(boolean enabled) {
        this.isSingleSelectEnabled = enabled;
    }

    /**
     * The given list becomes the adapter's own, so later taps add to and remove from the caller's
     * list; rows already on screen keep their check marks until they are bound again.
     */
    public void setAnexosMarcados(List<ChatUserModel> anexosMarcados) {
        this.anexosMarcados = anexosMarcados;
    }

    public List<ChatUserModel> getAnexosMarcados() {
        return anexosMarcados;
    }

    @Override
    public AUCCGVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because bind needs it for the check circle background, and a holder is
        // always created before it is bound.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_chat, parent, false);
        return new AUCCGVH(view);
    }

    @Override
    public void onBindViewHolder(AUCCGVH holder, int position) {
        ChatUserModel usuarioChat = usuariosChat.get(position);

        // The stored prefix loses any "+" and one "+" is put back in front, so prefix "+34" with
        // number "600" shows "+34600"; a null prefix shows "+" followed by the number.
        String prefix = usuarioChat.realmGet$prefix() != null ? usuarioChat.realmGet$prefix().replace("+", "") : "";
        holder.tvCelular.setText("+" + prefix + usuarioChat.getPhoneNumber());
        holder.tvNombre.setText(usuarioChat.getName());
        holder.tvAnexo.setText(AppUtil.formatAnnexLong(usuarioChat.getExtension()));

        // Selection is tested by extension text, so two users with the same extension share one
        // check state.
        boolean existeAnexo = existeAnexo(String.valueOf(usuarioChat.getExtension()));

        // Icon and background are set on every bind and only visibility varies; INVISIBLE keeps
        // the check mark's space in the row.
        holder.ivSeleccionado.setImageResource(R.drawable.ic_done_white);
        holder.ivSeleccionado.setBackground(AppCompatResources.getDrawable(context, R.drawable.circulo_background_chat_usuario));
        holder.ivSeleccionado.setVisibility(existeAnexo ? View.VISIBLE : View.INVISIBLE);

        String picture = Strings.getChatUserPhoto(usuarioChat, "thumb");
        // Tags the photo view with the URL being loaded, under the civ_photo key, so the callback
        // can detect a rebind.
        holder.civFoto.setTag(R.id.civ_photo, picture);

        if (Strings.isStringImageUrl(picture)) {
            // The placeholder goes in before the asynchronous load so a recycled row does not show
            // the previous user's photo in the meantime.
            holder.civFoto.setImageResource(R.drawable.ic_person);
            new ImageLoaderManager(holder.itemView.getContext())
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(picture)
                    .loadImageAsync(bitmap -> {
                        // Skip the result if the row has since been bound to another photo.
                        if (!picture.equals(holder.civFoto.getTag(R.id.civ_photo))) return;
                        if (bitmap != null) {
                            holder.civFoto.setImageBitmap(bitmap);
                        } else {
                            holder.civFoto.setImageResource(R.drawable.ic_person);
                        }
                    });
        } else {
            holder.civFoto.setImageResource(R.drawable.ic_person);
        }
    }

    @Override
    public int getItemCount() {
        return usuariosChat != null ? usuariosChat.size() : 0;
    }

    /**
     * Linear scan for the first selected user whose extension text equals the argument; an empty
     * selection gives false.
     */
    private boolean existeAnexo(String anexo) {
        boolean existeAnexo = false;
        for (int i = 0; i < anexosMarcados.size(); i++) {
            String anexoItem = String.valueOf(anexosMarcados.get(i).getExtension());
            if (anexoItem.equals(anexo)) {
                existeAnexo = true;
                break;
            }
        }
        return existeAnexo;
    }

    /**
     * Removes only the first selected user whose extension matches; no match leaves the list
     * unchanged.
     */
    private void eliminarAnexo(String anexo) {
        for (int i = 0; i < anexosMarcados.size(); i++) {
            String anexoItem = String.valueOf(anexosMarcados.get(i).getExtension());
            if (anexoItem.equals(anexo)) {
                anexosMarcados.remove(i);
                break;
            }
        }
    }

    /**
     * Adds the first user in usuariosChat whose extension text matches; if none matches, nothing
     * is added.
     */
    private void agregarAnexo(String anexo) {
        for (int i = 0; i < usuariosChat.size(); i++) {
            ChatUserModel usuarioChat = usuariosChat.get(i);
            String anexoItem = String.valueOf(usuarioChat.getExtension());
            if (anexoItem.equals(anexo)) {
                anexosMarcados.add(usuarioChat);
                break;
            }
        }
    }

    /**
     * An inner, non-static class, so the click handling can reach the adapter's lists, mode flag
     * and helper methods.
     */
    public class AUCCGVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        MaddogCircleImageView civFoto;
        TextView tvNombre, tvAnexo, tvCelular;
        ImageView ivSeleccionado;

        public AUCCGVH(View view) {
            super(view);

            civFoto = view.findViewById(R.id.civ_photo);
            tvAnexo = view.findViewById(R.id.tv_extension);
            tvNombre = view.findViewById(R.id.tv_name);
            tvCelular = view.findViewById(R.id.tv_phone_number);
            ivSeleccionado = view.findViewById(R.id.iv_checked);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap on a row with no adapter position, such as during a layout change, is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (isSingleSelectEnabled) {
                // With no callback set, a tap in single-select mode does nothing.
                if (callbackSingleSelect != null) callbackSingleSelect.done(usuariosChat.get(getAdapterPosition()));
            } else {
                eventoMarcarUsuario(getAdapterPosition());
            }
        }

        /**
         * Toggles by extension: if extension 101 is already selected it is removed, otherwise the
         * matching user is added; notifyItemChanged then rebinds just this row so the check mark
         * updates.
         */
        private void eventoMarcarUsuario(int position) {
            String anexo = String.valueOf(usuariosChat.get(position).getExtension());
            if (existeAnexo(anexo)) {
                eliminarAnexo(anexo);
            } else {
                agregarAnexo(anexo);
            }
            notifyItemChanged(position);
        }
    }
}
