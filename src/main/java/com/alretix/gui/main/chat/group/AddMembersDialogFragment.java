package com.alretix.gui.main.chat.group;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.utility.Callback;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterSelectUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that lists the users it is given (usually the result of a user search) and hands
 * back the chosen ones. In multi-select mode the confirm button returns every checked user; in
 * single-select mode the first tap returns that user alone and closes the sheet.
 * Users and callback live only in this instance, so both must be set before show.
 */
public class AddMembersDialogFragment extends BottomSheetDialogFragment {

    private List<ChatUserModel> users = new ArrayList<>();
    private Callback<List<ChatUserModel>> callback;
    private boolean isSingleSelectEnabled = false;

    private AdapterSelectUser adapter;

    public List<ChatUserModel> getUsers() {
        return users;
    }

    /**
     * Copies the users, so later changes to the caller's list do not reach the sheet.
     */
    public void setUsers(List<ChatUserModel> users) {
        this.users = new ArrayList<>();
        if (users != null) {
            this.users.addAll(users);
        }
    }

    public void setCallback(Callback<List<ChatUserModel>> callback) {
        this.callback = callback;
    }

    public void setSingleSelectEnabled(boolean enabled) {
        this.isSingleSelectEnabled = enabled;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Opens fully expanded, so a long result list is not cut at the peek height.
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_add_members, null);
        dialog.setContentView(contentView);

        adapter = new AdapterSelectUser(getContext(), users);
        // In multi-select mode the adapter keeps the checked users itself; they are read on
        // confirm.
        adapter.setCallback(selection -> {
            // In single-select mode the tapped user is handed back at once.
            if (isSingleSelectEnabled && selection.first != null && selection.first) {
                List<ChatUserModel> chosen = new ArrayList<>();
                chosen.add(selection.second);
                deliver(chosen);
            }
        });

        RecyclerView recyclerView = contentView.findViewById(R.id.rv_add_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(contentView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        AppCompatButton cancelBtn = contentView.findViewById(R.id.btn_add_members_cancel);
        cancelBtn.setOnClickListener(v -> dismiss());

        AppCompatButton confirmBtn = contentView.findViewById(R.id.btn_add_members_confirm);
        // A single pick needs no confirmation.
        confirmBtn.setVisibility(isSingleSelectEnabled ? View.GONE : View.VISIBLE);
        confirmBtn.setOnClickListener(v -> {
            List<ChatUserModel> selected = adapter.getSelectedUsers();
            // Confirming with nothing checked just closes the sheet.
            if (selected.isEmpty()) {
                dismiss();
            } else {
                deliver(selected);
            }
        });
    }

    private void deliver(List<ChatUserModel> chosen) {
        if (callback != null) {
            callback.done(chosen);
        }
        dismiss();
    }
}
