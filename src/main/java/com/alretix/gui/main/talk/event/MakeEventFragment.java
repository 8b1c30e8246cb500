/*
 * Drives a screen for composing an event: a subject, an activity text with hashtag highlighting, a
 * photo, start and end date/time, a public or private choice and a member list. onCreateView binds
 * the views, seeds the times and wires every listener, and the rest of the code runs from those
 * listeners. The photo path is: source dialog, an external activity launched for a result,
 * onActivityResult, a confirmation dialog, then cargarImagen. The member path is: menu item, query
 * dialog, logic.searchUsers, AddMembersDialogFragment, then the adapter. The pickers share
 * startDate and endDate with the button labels, and the confirm button moves on to EventActivity.
 */
package com.alretix.gui.main.talk.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.manager.ContactManager;
import com.alretix.core.model.ChatUserModel;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.MakeEventMembersAdapter;
import com.alretix.gui.custom.dialog.ConfirmImageDialog;
import com.alretix.gui.custom.dialog.Dialogs;
import com.alretix.gui.main.chat.group.AddMembersDialogFragment;
import com.alretix.gui.utility.Navigator;
import com.alretix.util.Checker;
import com.alretix.util.ImageUtil;
import com.alretix.util.Strings;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.List;

public class MakeEventFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so the
     * two values must stay distinct.
     */
    public static final int RESULT_LOAD_IMAGE  = 102;
    public static final int RESULT_TAKE_PICTURE   = 103;

    private FloatingActionButton fabCreate;

    private HashTagHelper     hashTagHelper;
    private TextInputEditText nameEt;
    private TextInputEditText activityEt;

    private ImageView photoMainIv;
    private ImageView photoDefaultIv;
    private String    mCurrentPhotoPath;
    private Bitmap currentPhoto;

    private AppCompatButton btnStartDate;
    private AppCompatButton btnStartTime;
    private AppCompatButton btnEndDate;
    private AppCompatButton btnEndTime;
    /**
     * Set to true in the constructor, matching the public option; only the radio group listener
     * changes it afterwards.
     */
    private boolean         isPublic;
    /**
     * Epoch milliseconds; the date and time pickers each replace only their own fields of these
     * values, and the matching buttons are relabelled to show the result.
     */
    private long            startDate;
    private long            endDate;

    private LogicAlreTix     logic;
    private MakeEventMembersAdapter adapter;
    private AppCompatTextView       indicatorNoMembersTv;
    private RecyclerView            recyclerPictures;

    public static MakeEventFragment newInstance() {
        return new MakeEventFragment();
    }

    /**
     * A fragment needs a public no-argument constructor so the system can recreate it; newInstance
     * passes no arguments either.
     */
    public MakeEventFragment() {
        isPublic = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_make_event, container, false);
        // Kept in a field because the member search dialog later calls searchUsers on it.
        logic = Logic.get(getContext());

        fabCreate = view.findViewById(R.id.fab_make_event_confirm);
        fabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        photoMainIv = view.findViewById(R.id.iv_make_event_photo_main);
        photoDefaultIv = view.findViewById(R.id.iv_make_event_photo_default);

        view.findViewById(R.id.ib_make_event_select_photo).setOnClickListener(view1 -> showDialogSelectPhotoSource());

        // This looks up the same view as fabCreate; setOnClickListener replaces the earlier empty
        // listener, so a tap on the button runs createEvent.
        FloatingActionButton fabCreateEvent = view.findViewById(R.id.fab_make_event_confirm);
        fabCreateEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEvent();
            }
        });

        btnStartDate = view.findViewById(R.id.btn_make_event_start_date);
        btnStartTime = view.findViewById(R.id.btn_make_event_start_time);
        btnEndDate = view.findViewById(R.id.btn_make_event_end_date);
        btnEndTime = view.findViewById(R.id.btn_make_event_end_time);
        // Must run after the four buttons are found, because it sets their listeners and their
        // first labels.
        setupDateTimePicker();

        RadioGroup rgPublicPrivate = view.findViewById(R.id.rg_make_event_public_private);
        // Any other checked id, such as -1 when the group is cleared, leaves isPublic as it was.
        rgPublicPrivate.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.rb_make_event_public) {
                isPublic = true;
            }
            if (checkedId == R.id.rb_make_event_private) {
                isPublic = false;
            }
        });

        /** ADAPTER MEMBERS */
        indicatorNoMembersTv = view.findViewById(R.id.tv_make_event_indicator_no_members);
        recyclerPictures = view.findViewById(R.id.recycler_make_event_members);
        // Horizontal list, so added members appear in one scrolling row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerPictures.setLayoutManager(layoutManager);
        adapter = new MakeEventMembersAdapter(getActivity());
        recyclerPictures.setAdapter(adapter);

        nameEt = view.findViewById(R.id.et_make_event_subject);
        activityEt = view.findViewById(R.id.et_make_event_activity);
        // Hashtags typed into the activity field are coloured with the primary colour; the null
        // listener means tapping a tag does nothing.
        hashTagHelper = HashTagHelper.Creator.create(ContextCompat.getColor(getActivity(), R.color.colorPrimary), null /*onHashTagClickListener*/);
        hashTagHelper.handle(activityEt);
        return view;
    }

    /**
     * Starts the event now and ends it one hour later. For example, at 09:15:20 the end becomes
     * 10:15:20, since 60 * 60 * 1000 = 3,600,000 ms; seconds and milliseconds carry over to both
     * values.
     */
    private void setupDateTimePicker() {
        btnStartTime.setOnClickListener(view -> showPickerTime(true));
        btnEndTime.setOnClickListener(view -> showPickerTime(false));
        btnStartDate.setOnClickListener(view -> showPickerDate(true));
        btnEndDate.setOnClickListener(view -> showPickerDate(false));

        Calendar calendar = Calendar.getInstance();
        startDate = calendar.getTimeInMillis();
        btnStartDate.setText(Strings.formatDateTimeEvent(calendar, true));
        btnStartTime.setText(Strings.formatDateTimeEvent(calendar, false));

        calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);//one hour more
        endDate = calendar.getTimeInMillis();
        btnEndDate.setText(Strings.formatDateTimeEvent(calendar, true));
        btnEndTime.setText(Strings.formatDateTimeEvent(calendar, false));
    }

    /**
     * Finishing the host after starting EventActivity takes this form off the back stack, so Back
     * does not return to it.
     */
    private void createEvent() {
        Intent intent = new Intent(getActivity(), EventActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
            procesarResultCargarGaleria(data);
        } else if (requestCode == RESULT_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            procesarResultCamara(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items the host activity already added, so only this screen's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_make_event, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow finishes the whole activity instead of popping back through fragments.
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_make_event_add_members) {
            inputAddMembers();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * MENU
     */
    private void inputAddMembers() {
        // The query field is single-line with a Done action, so the keyboard closes it instead of
        // adding new lines.
        final AppCompatEditText editTextQuery = new AppCompatEditText(getContext());
        editTextQuery.setSingleLine(true);
        editTextQuery.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Wrapped in a FrameLayout because margins on the edit text only apply through its
        // parent's layout params; both sides use activity_horizontal_margin.
        FrameLayout  container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params    = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = params.leftMargin;
        editTextQuery.setLayoutParams(params);
        container.addView(editTextQuery);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.hint_search_contact);
        builder.setView(container);
        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(R.string.action_search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without connectivity no request is made and only an error toast is shown.
                if (Checker.isInternetAvailable(getContext())) {
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setTitle(R.string.app_name);
                    progressDialog.setMessage(getString(R.string.mensaje_cargando));
                    progressDialog.setIndeterminate(true);
                    // Not cancelable, so the user cannot dismiss it while the search runs; only
                    // the search callback closes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    logic.searchUsers(editTextQuery.getText().toString(), new ContactManager(getContext()), response -> {
                        progressDialog.dismiss();
                        // The response is a pair: first is an error message, and an empty string
                        // means success; second is then the list of matching users.
                        if (!((String) response.first).isEmpty()) {
                            showError((String) response.first);
                        } else {
                            List<ChatUserModel> users = (List<ChatUserModel>) response.second;
                            // An empty result list is reported as "no match" through the same
                            // Snackbar used for errors.
                            if (users.size() > 0) {
                                showBottomBehavior(users);
                            } else {
                                showError(getString(R.string.message_no_match_found));
                            }
                        }
                    });
                } else {
                    Toasty.error(getContext(), getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the found users in AddMembersDialogFragment; the members chosen there come back
     * through the callback and are added to the list below.
     */
    private void showBottomBehavior(List<ChatUserModel> users) {
        AddMembersDialogFragment dialogFragment = new AddMembersDialogFragment();
        dialogFragment.setUsers(users);
        dialogFragment.setCallback(members -> {
            addNewMembersToCurrentList(members);
        });
        dialogFragment.show(getActivity().getSupportFragmentManager(), "edit_group_add_members");
    }

    /**
     * Once members are added, the "no members" hint is hidden and the horizontal list is shown in
     * its place.
     */
    private void addNewMembersToCurrentList(List<ChatUserModel> members) {
        adapter.addNewMembers(members);
        adapter.notifyDataSetChanged();
        indicatorNoMembersTv.setVisibility(View.GONE);
        recyclerPictures.setVisibility(View.VISIBLE);
    }

    private void showError(String msg) {
        // Anchored to the confirm button, so the Snackbar appears in this fragment's layout.
        Snackbar.make(fabCreate, msg, Snackbar.LENGTH_SHORT).show();
    }

    private void onBackPressed() {
        getActivity().finish();
    }

    // source 0 is the gallery, 1 is the camera
    private void showDialogSelectPhotoSource() {
        Dialogs.showDialogPhotoSource(getActivity(), from -> {
            switch (from) {
                case 0:
                    Intent intentGaleria = Navigator.intentPictureGallery(getActivity());
                    startActivityForResult(intentGaleria, RESULT_LOAD_IMAGE);
                    break;
                case 1:
                    // The camera is only launched if some app can handle the capture intent and
                    // ImageUtil returns a target uri; otherwise picking the camera does nothing.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        ImageUtil.PairPathUriInput pair = ImageUtil.getInputActivityResultCamera(getActivity());
                        if (pair.uri != null) {
                            // The path is saved before launching because the camera writes the
                            // image to EXTRA_OUTPUT, and the result handler reads the file through
                            // this field.
                            mCurrentPhotoPath = pair.path;
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pair.uri);
                            startActivityForResult(takePictureIntent, RESULT_TAKE_PICTURE);
                        }
                    }
                    break;
            }
        });
    }

    private void procesarResultCamara(Intent data) {
        // Uses the saved mCurrentPhotoPath together with the returned intent; nothing is shown
        // when no bitmap can be produced.
        ImageUtil.PairPathBitmap result = ImageUtil.processActivityResultCamera(getActivity(), data, mCurrentPhotoPath);
        if (result.bitmap != null) {
            // The confirmation dialog gets the file path, while the gallery branch passes a
            // bitmap; either way only a confirmed image reaches cargarImagen.
            ConfirmImageDialog.with(mCurrentPhotoPath, selected -> {
                cargarImagen(selected);
            }).show(getActivity().getSupportFragmentManager(), "confirmImage");
        }
    }

    private void procesarResultCargarGaleria(Intent data) {
        // A null intent from the gallery is skipped, so no dialog opens.
        if (data != null) {
            ImageUtil.PairPathBitmap result = ImageUtil.processActivityResultGallery(getActivity(), data);
            if (result.bitmap != null) {
                ConfirmImageDialog.with(result.bitmap, selected -> {
                    cargarImagen(selected);
                }).show(getActivity().getSupportFragmentManager(), "confirmImage");
            }
        }
    }

    private void cargarImagen(Bitmap bitmap) {
        currentPhoto = bitmap;
        // The confirmed bitmap is stored and shown, and the placeholder is hidden.
        photoMainIv.setImageBitmap(bitmap);
        photoDefaultIv.setVisibility(View.INVISIBLE);
    }

    /**
     * PICKERS TIME DATE
     */
    private void showPickerTime(boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isStart ? startDate : endDate);
        TimePickerDialog dialog = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
            Calendar refCalendar = Calendar.getInstance();
            // The stored value is read again inside the callback, so a date chosen after this
            // dialog opened is kept.
            refCalendar.setTimeInMillis(isStart ? startDate : endDate);
            refCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            refCalendar.set(Calendar.MINUTE, minute);
            if (isStart) {
                startDate = refCalendar.getTimeInMillis();
                btnStartTime.setText(Strings.formatDateTimeEvent(refCalendar, false));
            } else {
                endDate = refCalendar.getTimeInMillis();
                btnEndTime.setText(Strings.formatDateTimeEvent(refCalendar, false));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        // Not cancelable, so a tap outside or Back does not close the dialog; only its buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens a date picker that cannot go earlier than today. The new date replaces the day, month
     * and year and keeps the time of day, and the other end moves when needed so that start is not
     * after end.
     */
    private void showPickerDate(boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        Calendar minDateCal = Calendar.getInstance();
        calendar.setTimeInMillis(isStart ? startDate : endDate);
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            Calendar refCalendar = Calendar.getInstance();
            refCalendar.setTimeInMillis(isStart ? startDate : endDate);
            refCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refCalendar.set(Calendar.MONTH, month);
            refCalendar.set(Calendar.YEAR, year);
            if (isStart) {
                startDate = refCalendar.getTimeInMillis();
                btnStartDate.setText(Strings.formatDateTimeEvent(refCalendar, true));

                // Start moved past end: end is set to one hour after start. For example, with 10
                // Jan 09:00–10:00, picking 12 Jan as start gives 12 Jan 09:00, and the end becomes
                // 12 Jan 10:00.
                if (startDate > endDate) {
                    endDate = startDate + 60 * 60 * 1000;
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(endDate);
                    btnEndDate.setText(Strings.formatDateTimeEvent(calendar1, true));
                    btnEndTime.setText(Strings.formatDateTimeEvent(calendar1, false));
                }
            } else {
                endDate = refCalendar.getTimeInMillis();
                btnEndDate.setText(Strings.formatDateTimeEvent(refCalendar, true));
                // End moved before start: start is set to one hour before end. For example, an end
                // moved to 8 Jan 10:00 gives a start of 8 Jan 09:00.
                if (startDate > endDate) {
                    startDate = endDate - 60 * 60 * 1000;
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(startDate);
                    btnStartDate.setText(Strings.formatDateTimeEvent(calendar1, true));
                    btnStartTime.setText(Strings.formatDateTimeEvent(calendar1, false));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setCancelable(false);
        // minDateCal holds the moment the dialog opened, so past days cannot be picked for either
        // end.
        dialog.getDatePicker().setMinDate(minDateCal.getTimeInMillis());
        dialog.show();
    }

}
