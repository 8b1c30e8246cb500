/*
 * Binds chat messages to comment rows, each with the owner's photo, a like counter, and either
 * text led by the bold owner name or a loaded image. Each bind tags the row view with its message,
 * and the asynchronous image callbacks compare that tag before writing, so a recycled row never
 * takes a picture meant for an earlier message. The list is kept as passed, so the caller must
 * notify the adapter after changing it.
 */
package com.alretix.gui.custom.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.gui.R;
import com.alretix.gui.custom.widget.MaddogCircleImageView;

import java.util.List;

public class AdapterEventComments extends RecyclerView.Adapter<AdapterEventComments.AECViewHolder> {

    private Context context;
    private List<ChatMessageModel> messages;

    public AdapterEventComments(Context context, List<ChatMessageModel> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public AECViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the RecyclerView.
        return new AECViewHolder(View.inflate(viewGroup.getContext(), R.layout.item_adapter_event_comment, null));
    }

    @Override
    public void onBindViewHolder(final AECViewHolder holder, int position) {
        // The message is stored as the row's tag so the image callbacks below can tell whether the
        // row still shows it.
        ChatMessageModel message = messages.get(holder.getAdapterPosition());
        holder.itemView.setTag(message);

        // Date and name start hidden on every bind; only the image branch shows the date again.
        holder.tvDate.setVisibility(View.GONE);
        holder.tvName.setVisibility(View.GONE);

        if (message.hasUserImageUrl()) {
            new ImageLoaderManager(holder.itemView.getContext())
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.realmGet$imageUrlOwner())
                    .loadImageAsync(bitmap -> {
                        // Identity check against the tag: if the row was rebound to another
                        // message while the load ran, the result is dropped.
                        if (holder.itemView.getTag() != message) return;
                        if (bitmap != null) holder.civPhoto.setImageBitmap(bitmap);
                        else holder.civPhoto.setImageResource(R.drawable.ic_person);
                    });
        } else {
            holder.civPhoto.setImageResource(R.drawable.ic_person);
        }

        // The counter is the size of the liked-user list; with zero likes the text "0" is set but
        // kept INVISIBLE, so the layout keeps its space, and the unliked icon is shown.
        boolean hasLike = message.getUserIdLikes().size() > 0;
        holder.tvLikeCounter.setText(String.valueOf(message.getUserIdLikes().size()));
        holder.tvLikeCounter.setVisibility(hasLike ? View.VISIBLE : View.INVISIBLE);
        holder.ibLike.setImageResource(
                hasLike ?
                        R.drawable.ic_liked
                        : R.drawable.ic_unliked);

        holder.ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is read back from the counter text, which bind always sets from a list
                // size, so parsing succeeds; for example "2" becomes "3". These changes touch only
                // the views, and the next bind sets them again from the message's like list.
                int likes = Integer.parseInt(holder.tvLikeCounter.getText().toString());
                holder.tvLikeCounter.setVisibility(View.VISIBLE);
                holder.tvLikeCounter.setText(String.valueOf(likes + 1));
                holder.ibLike.setImageResource(R.drawable.ic_liked);
            }
        });

        // Type 0 treats content as text: the image and spinner are hidden and the message view is
        // shown.
        if (message.realmGet$contentType() == 0) {
            holder.ivContent.setVisibility(View.GONE);
            holder.pbarLoading.setVisibility(View.GONE);
            holder.tvMessage.setVisibility(View.VISIBLE);

            // The bold span covers the whole owner name, then a space and the content follow, so
            // owner "ab" with content "cd" renders as "ab cd" with only "ab" bold.
            SpannableString ss = new SpannableString(message.realmGet$nameOwner());
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, message.realmGet$nameOwner().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvMessage.setText(TextUtils.concat(ss, " ", message.realmGet$content()));
            holder.tvDate.setVisibility(View.GONE);
            holder.tvName.setVisibility(View.GONE);

        } else if (message.realmGet$contentType() == 1) {
            // Type 1 treats content as an image source; the spinner shows until a bitmap arrives.
            holder.ivContent.setVisibility(View.VISIBLE);
            holder.pbarLoading.setVisibility(View.VISIBLE);
            holder.tvMessage.setVisibility(View.GONE);
            holder.tvDate.setVisibility(View.VISIBLE);

            new ImageLoaderManager(holder.itemView.getContext())
                    .setDefaultImage(R.drawable.ic_image_photo_accent)
                    .setSource(message.realmGet$content())
                    .loadImageAsync(bitmap -> {
                        if (holder.itemView.getTag() != message) return;
                        // A null bitmap changes nothing here, so the progress bar stays shown.
                        if (bitmap != null) {
                            holder.ivContent.setImageBitmap(bitmap);
                            holder.pbarLoading.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages != null ? messages.size() : 0;
    }

    /**
     * Looks up each child view once, when the row is inflated, so bind does not search the view
     * tree again.
     */
    public static class AECViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage, tvName, tvDate;

        MaddogCircleImageView civPhoto;
        ImageView ivContent;

        ProgressBar pbarLoading;

        AppCompatImageButton ibLike;
        AppCompatTextView tvLikeCounter;

        public AECViewHolder(View view) {
            super(view);

            tvDate = view.findViewById(R.id.tv_item_adapter_chat_date);
            tvMessage = view.findViewById(R.id.tv_item_adapter_chat_message);
            tvName = view.findViewById(R.id.tv_item_adapter_chat_username);
            civPhoto = view.findViewById(R.id.iv_item_adapter_chat_receiver);
            ivContent = view.findViewById(R.id.iv_item_adapter_chat_content);

            pbarLoading = view.findViewById(R.id.pbar_item_adapter_photo_loading);
            ibLike = view.findViewById(R.id.ib_item_adapter_like);
            tvLikeCounter = view.findViewById(R.id.tv_item_adapter_like_counter);

        }
    }
}
