/*
 * Gathers a new broadcast in a form, creates it through LogicAlreTix, then opens its conversation
 * and closes the form. The name, description, privacy flag, chosen photo and the members held in
 * AdapterEditGroup are read only at create time; hashtags are parsed from the description, and a
 * picked photo is encoded before the request. One isServiceRunning flag is set before a create or
 * a user search and cleared in its callback, and create, add-members and photo selection all
 * ignore taps while it is set. A photo passes a permission check, a source dialog, the gallery or
 * camera result and a confirm dialog before setPhoto stores it.
 */
package com.alretix.gui.main.talk.broadcast;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.manager.ContactManager;
import com.alretix.core.model.ChatUserModel;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterEditGroup;
import com.alretix.gui.custom.dialog.ConfirmImageDialog;
import com.alretix.gui.custom.dialog.Dialogs;
import com.alretix.gui.custom.widget.SheetMenu;
import com.alretix.gui.fragment.SearchThreadsItemFragment;
import com.alretix.gui.main.chat.group.AddMembersDialogFragment;
import com.alretix.gui.utility.Navigator;
import com.alretix.util.Checker;
import com.alretix.util.ImageUtil;
import com.alretix.util.PermissionUtil;
import com.alretix.util.intentfilter.BroadcasterKt;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form of a new broadcast: photo, name, description with #hashtags, public or private, and the
 * first members (from a user search or from the members of group conversations). Its own button
 * creates the broadcast and opens it.
 */
public class MakeBroadcastFragment extends Fragment {
    /**
     * Request codes matched in onActivityResult; the permission code below is matched in
     * onRequestPermissionsResult.
     */
    public static final int RESULT_LOAD_IMAGE = 102;
    public static final int RESULT_TAKE_PICTURE = 103;
    private static final int REQUEST_PERMISSIONS_PHOTO = 140;

    /**
     * Group 1 is the tag without '#': a run of letters, combining marks, digits or underscores. So
     * '#día_1!' yields día_1, and '#a-b' yields only a.
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{M}\\p{N}_]+)");

    /**
     * Obtained in onCreateView from the fragment's context.
     */
    private LogicAlreTix logic;

    private FloatingActionButton fabCreate;
    private TextInputEditText nameEt;
    private TextInputEditText descriptionEt;
    private ImageView photoMainIv;
    private ImageView photoDefaultIv;
    private AppCompatTextView membersCountTv;

    /**
     * Holds the chosen members and is the only member list; create copies it when the request is
     * built.
     */
    private AdapterEditGroup adapterMembers;

    /**
     * Path of the camera output file, set just before the camera starts and read again when its
     * result arrives.
     */
    private String mCurrentPhotoPath = "";
    /**
     * Null until a photo is confirmed; while null, the broadcast is created with an empty photo
     * string.
     */
    private Bitmap currentPhoto;
    /**
     * Starts public and follows the privacy radio group; any button other than the public one
     * makes it false.
     */
    private boolean isPublic = true;

    /**
     * Blocks a second create or search while one is in flight; cleared only in their callbacks.
     */
    private boolean isServiceRunning = false;
    /**
     * Null whenever no loading dialog is tracked.
     */
    private ProgressDialog progressDialog;

    public static MakeBroadcastFragment newInstance() {
        return new MakeBroadcastFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_make_broadcast, container, false);
        logic = Logic.get(getContext());

        photoMainIv = view.findViewById(R.id.iv_make_broadcast_photo_main);
        photoDefaultIv = view.findViewById(R.id.iv_make_broadcast_photo_default);
        view.findViewById(R.id.ib_make_broadcast_select_photo).setOnClickListener(v -> selectPhoto());

        nameEt = view.findViewById(R.id.et_make_broadcast_name);
        descriptionEt = view.findViewById(R.id.et_make_broadcast_description);
        // The hashtags sent are the ones written in the description.
        HashTagHelper.Creator.create(ContextCompat.getColor(requireContext(), R.color.colorPrimary), null).handle(descriptionEt);

        RadioGroup rgPrivacy = view.findViewById(R.id.rg_make_broadcast_privacy);
        // True only for the public button's id.
        rgPrivacy.setOnCheckedChangeListener((group, checkedId) -> isPublic = checkedId == R.id.rb_make_broadcast_public);

        membersCountTv = view.findViewById(R.id.tv_make_broadcast_members_count);
        view.findViewById(R.id.fab_make_broadcast_add_members).setOnClickListener(v -> askAddMembers());
        RecyclerView recyclerMembers = view.findViewById(R.id.rv_make_broadcast_members);
        recyclerMembers.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // A long press on a member asks to remove it.
        adapterMembers = new AdapterEditGroup(requireContext(), new ArrayList<>());
        recyclerMembers.setAdapter(adapterMembers);
        // Shows the count of the empty list, 0, before any member is added.
        updateCountMembers();

        fabCreate = view.findViewById(R.id.fab_make_broadcast_confirm);
        fabCreate.setOnClickListener(v -> createBroadcast());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so the up arrow reaches onOptionsItemSelected; no items are added.
        setHasOptionsMenu(true);
        // Shows the up arrow; the action bar can be null when the host has none, and then nothing
        // is shown.
        ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole host activity, not only this fragment.
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * CREATE
     */
    private void createBroadcast() {
        // A tap during a running create or search is dropped without a message.
        if (isServiceRunning) {
            return;
        }
        String name = textOf(nameEt);
        String description = textOf(descriptionEt);
        // Whitespace-only fields count as empty, but the name and description are sent untrimmed.
        if (name.trim().isEmpty() || description.trim().isEmpty()) {
            showError(getString(R.string.msj_error_datos_incompletos));
            return;
        }
        if (!Checker.isInternetAvailable(getContext())) {
            showError(getString(R.string.error_no_internet));
            return;
        }

        // The flag and dialog are set before encoding or the request starts, and both are cleared
        // only in the request callback.
        isServiceRunning = true;
        showLoading(getString(R.string.creating_broadcast));
        if (currentPhoto != null) {
            // The photo is sent as Base64, encoded off the main thread.
            new ImageUtil.EncoderAsyncTask(currentPhoto, photo -> createBroadcast(name, description, photo)).execute();
        } else {
            // With no photo chosen, the request goes out at once with an empty photo string.
            createBroadcast(name, description, "");
        }
    }

    private void createBroadcast(String name, String description, String photo) {
        // The adapter's members are put into a new ArrayList before the request.
        List<ChatUserModel> members = new ArrayList<>(adapterMembers.getMembers());
        // The hashtags come from the untrimmed description, so 'Join #fun #fun' sends the single
        // tag fun.
        logic.createBroadcast(name, description, getHashtags(description), photo, isPublic,
                new ContactManager(requireContext()), members, response -> {
                    // Reset before the isAdded check, so the flag and dialog clear even when the
                    // fragment has been detached.
                    isServiceRunning = false;
                    hideLoading();
                    // Once detached, requireContext and getString would throw, so the result is
                    // dropped.
                    if (!isAdded()) return;
                    // An empty first value is success; the second is the new broadcast id.
                    if (response.first == null || response.first.isEmpty()) {
                        goToBroadcast(response.second);
                    } else {
                        showError(response.first);
                    }
                });
    }

    private void goToBroadcast(String broadcastId) {
        // Sends a broadcast-updated notice carrying the new id before its screen opens.
        new BroadcasterKt.Sender(requireContext()).sendBroadcastUpdated(broadcastId);
        // fromMake lets the broadcast screen notify the members just added.
        startActivity(Navigator.activityBroadcastConversation(requireContext())
                .setBroadcastId(broadcastId)
                .setIsFromMake(true)
                .build());
        // Back from the broadcast does not return to this form.
        requireActivity().finish();
    }

    /**
     * The words after each '#' in the description, without the '#', each once.
     */
    private List<String> getHashtags(String description) {
        // LinkedHashSet drops repeats but keeps first-seen order, so '#b #a #b' gives [b, a].
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        Matcher matcher = HASHTAG.matcher(description);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return new ArrayList<>(tags);
    }

    /**
     * MEMBERS
     */
    private void askAddMembers() {
        // Blocked while a create or search runs.
        if (isServiceRunning) {
            return;
        }
        SheetMenu.with(requireContext())
                .setAutoCancel(true)
                .setTitle(R.string.choose_generic)
                .setMenu(R.menu.menu_broadcast_add_members)
                .setClick(item -> {
                    // Search asks for a name; conversations offers whole groups. Any other item id
                    // does nothing.
                    if (item.getItemId() == R.id.menu_add_from_search) {
                        askSearchMembers();
                    } else if (item.getItemId() == R.id.menu_add_from_conversations) {
                        showOptionAddFromConversations();
                    }
                    return false;
                })
                .show();
    }

    /**
     * The picker is shown from inside the callback, so it appears only after the items arrive.
     * Picking one adds every user that logic returns for that conversation.
     */
    private void showOptionAddFromConversations() {
        // Type 2: group conversations, whose members are offered together.
        logic.getThreadsItems(true, 2, items -> SearchThreadsItemFragment
                .newInstance(items, item -> addMembers(logic.getUsersThreadsItem(item)))
                .show(getParentFragmentManager(), "optionsThreadsItem"));
    }

    private void askSearchMembers() {
        // The prompt starts empty and uses a plain text keyboard.
        Dialogs.showDialogInputText(requireContext(), getString(R.string.hint_search_contact), "",
                InputType.TYPE_CLASS_TEXT, query -> {
                    // A blank query or a missing connection is reported without setting
                    // isServiceRunning. The search itself runs with the trimmed text, so '  ana '
                    // searches for ana.
                    if (query.trim().isEmpty()) {
                        showError(getString(R.string.error_query_empty));
                    } else if (!Checker.isInternetAvailable(getContext())) {
                        showError(getString(R.string.error_no_internet));
                    } else {
                        searchMembers(query.trim());
                    }
                });
    }

    private void searchMembers(String query) {
        isServiceRunning = true;
        showLoading(getString(R.string.searching_users));
        // Only the query and a contact manager are passed; the answer pairs an error string with a
        // user list.
        logic.searchUsers(query, new ContactManager(requireContext()), response -> {
            isServiceRunning = false;
            hideLoading();
            if (!isAdded()) return;
            // Cases in order: a non-empty error string wins; otherwise a null or empty user list
            // means no match; otherwise the users go to the selection dialog.
            if (response.first != null && !response.first.isEmpty()) {
                showError(response.first);
            } else if (response.second == null || response.second.isEmpty()) {
                showError(getString(R.string.message_no_match_found));
            } else {
                AddMembersDialogFragment dialog = new AddMembersDialogFragment();
                dialog.setUsers(response.second);
                // Selected users come back through addMembers, the same path the conversation
                // picker uses.
                dialog.setCallback(this::addMembers);
                dialog.show(getParentFragmentManager(), "edit_group_add_members");
            }
        });
    }

    private void addMembers(List<ChatUserModel> members) {
        // Users already listed are skipped by the adapter.
        adapterMembers.addNewMembers(members);
        // The label is recomputed from the adapter's item count after each add.
        updateCountMembers();
    }

    private void updateCountMembers() {
        membersCountTv.setText(getString(R.string.lb_members_count, adapterMembers.getItemCount()));
    }

    /**
     * PHOTO
     */
    private void selectPhoto() {
        // Blocked while a create or search runs.
        if (isServiceRunning) {
            return;
        }
        PermissionUtil.Checker checker = new PermissionUtil.Checker(requireContext());
        // Camera and storage write must both be granted before the source dialog opens.
        checker.addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checker.isPermissionsGranted()) {
            showDialogSelectPhotoSource();
        } else {
            // Fragment.requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult below.
            requestPermissions(checker.getPermissionsToRequest(), REQUEST_PERMISSIONS_PHOTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored here.
        if (requestCode == REQUEST_PERMISSIONS_PHOTO) {
            // An empty result, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && PermissionUtil.isPermissionsGranted(grantResults)) {
                showDialogSelectPhotoSource();
            } else {
                showError(getString(R.string.permission_denied_message));
            }
        }
    }

    // source 0 is the gallery, 1 is the camera
    private void showDialogSelectPhotoSource() {
        Dialogs.showDialogPhotoSource(requireContext(), from -> {
            // A null choice does nothing; values other than 0 and 1 fall through the switch.
            if (from == null) return;
            switch (from) {
                case 0:
                    // The gallery result comes back under RESULT_LOAD_IMAGE.
                    startActivityForResult(Navigator.intentPictureGallery(requireContext()), RESULT_LOAD_IMAGE);
                    break;
                case 1:
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Without a camera app or a target file the choice does nothing.
                    if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        ImageUtil.PairPathUriInput pair = ImageUtil.getInputActivityResultCamera(requireContext());
                        if (pair.uri != null) {
                            // Kept for the result, since the photo is written to this file.
                            mCurrentPhotoPath = pair.path;
                            // The camera writes its full image to this uri instead of returning it
                            // in the result intent.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pair.uri);
                            startActivityForResult(takePictureIntent, RESULT_TAKE_PICTURE);
                        }
                    }
                    break;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks return early and leave the current photo unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == RESULT_TAKE_PICTURE) {
            // The camera branch does not require data, because with EXTRA_OUTPUT the image is read
            // through the saved path and the returned intent may be null.
            ImageUtil.PairPathBitmap result = ImageUtil.processActivityResultCamera(requireContext(), data, mCurrentPhotoPath);
            if (result.bitmap != null) {
                // The confirm dialog gets the file path here, while the gallery branch hands over
                // the decoded bitmap; either way the accepted image reaches setPhoto.
                ConfirmImageDialog.with(mCurrentPhotoPath, this::setPhoto)
                        .show(getParentFragmentManager(), "confirmImage");
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && data != null) {
            ImageUtil.PairPathBitmap result = ImageUtil.processActivityResultGallery(requireContext(), data);
            if (result.bitmap != null) {
                ConfirmImageDialog.with(result.bitmap, this::setPhoto)
                        .show(getParentFragmentManager(), "confirmImage");
            }
        }
    }

    private void setPhoto(Bitmap bitmap) {
        // A null bitmap leaves the previous photo in place.
        if (bitmap == null) return;
        currentPhoto = bitmap;
        photoMainIv.setImageBitmap(bitmap);
        // INVISIBLE hides the placeholder but keeps its layout space.
        photoDefaultIv.setVisibility(View.INVISIBLE);
    }

    /**
     * UTIL
     */
    private String textOf(TextInputEditText editText) {
        // Maps a null Editable to an empty string so callers can trim without a null check.
        return editText.getText() != null ? editText.getText().toString() : "";
    }

    private void showLoading(String message) {
        // Each call builds a new dialog and stores it for hideLoading.
        progressDialog = new ProgressDialog(requireContext());
        // Not cancelable: it closes only when the request answers.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideLoading() {
        // Dismisses only a showing dialog, then drops the reference; a second call does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Errors are shown as a Snackbar, not a toast.
     */
    private void showError(String msg) {
        // The create button is the anchor view for the snackbar.
        Snackbar.make(fabCreate, msg, Snackbar.LENGTH_SHORT).show();
    }
}
