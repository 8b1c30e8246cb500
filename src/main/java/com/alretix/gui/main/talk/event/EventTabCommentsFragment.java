/*
 * Keeps an in-memory list of an event's comments and shows it in a RecyclerView. onCreateView gets
 * the LogicAlreTix instance, creates an empty list and builds AdapterEventComments with it;
 * tapping send turns the input text and the session user into a ChatMessageModel, appends it to
 * that list and notifies the adapter. The list starts empty again whenever the view is recreated.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.UserModel;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterEventComments;

import java.util.ArrayList;
import java.util.List;

public class EventTabCommentsFragment extends Fragment {

    private LogicAlreTix logic;
    List<ChatMessageModel> comments;
    AppCompatEditText etComment;
    RecyclerView recyclerComments;

    public static EventTabCommentsFragment newInstance() {
        return new EventTabCommentsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_tab_comments, container, false);

        logic = Logic.get(getContext());
        comments = new ArrayList<>();

        etComment = (AppCompatEditText) rootView.findViewById(R.id.tv_chat_input_text);
        ImageButton ibSend = (ImageButton) rootView.findViewById(R.id.ib_chat_input_send);
        // The text is read when the button is tapped, so each tap sends whatever the field holds
        // then, even an empty string.
        ibSend.setOnClickListener(v -> sendCommentText(etComment.getText().toString()));

        recyclerComments = (RecyclerView) rootView.findViewById(R.id.recycler_event_comments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerComments.setLayoutManager(layoutManager);
        recyclerComments.setAdapter(new AdapterEventComments(getContext(), comments));


        return rootView;
    }

    private void sendCommentText(String comment) {
        // getSession must return a user, since its extension, first name and photo are read
        // without a null check and copied onto the comment as its owner.
        UserModel session = logic.getSession();
        ChatMessageModel commentModel = new ChatMessageModel();
        commentModel.realmSet$contentType(0);
        commentModel.realmSet$content(comment);
        commentModel.realmSet$extensionOwner(session.extension);
        commentModel.realmSet$nameOwner(session.firstName);
        commentModel.realmSet$imageUrlOwner(session.photo);
        comments.add(commentModel);
        // The new comment is the last element, so its position is size minus one; after a third
        // comment is added, size is 3 and position 2 is reported as inserted. The input is then
        // cleared for the next comment.
        recyclerComments.getAdapter().notifyItemInserted(comments.size() - 1);
        etComment.getText().clear();
    }
}
