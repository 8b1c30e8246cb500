/*
 * Collects a meeting name and a start date and time, and closes the host activity once the name is
 * filled. The start is held as one millisecond value, startDate. The date picker and the time
 * picker each rebuild a Calendar from it, change only their own fields and write it back.
 * showStartDate then reformats the value onto the two buttons after every change.
 */
package com.alretix.gui.main.talk.meeting;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.alretix.gui.R;
import com.alretix.util.Strings;

import java.util.Calendar;

/**
 * Form of a new meeting: a name and a start date and time. Like the event form it is a mock-up:
 * nothing is sent, since no network call exists for these meetings; confirming closes the form.
 */
public class MakeMeetingFragment extends Fragment {

    private FloatingActionButton fabCreate;
    private TextInputEditText nameEt;
    private AppCompatButton btnDate;
    private AppCompatButton btnTime;
    /**
     * Milliseconds since the epoch, set to now in onCreateView; both buttons and both pickers read
     * from it.
     */
    private long startDate;

    public static MakeMeetingFragment newInstance() {
        return new MakeMeetingFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_make_meeting, container, false);
        nameEt = view.findViewById(R.id.et_make_meeting_name);
        btnDate = view.findViewById(R.id.btn_make_meeting_date);
        btnTime = view.findViewById(R.id.btn_make_meeting_time);
        // Each button opens the picker for its own part of the start.
        btnDate.setOnClickListener(v -> showPickerDate());
        btnTime.setOnClickListener(v -> showPickerTime());

        // The default start is now.
        Calendar calendar = Calendar.getInstance();
        startDate = calendar.getTimeInMillis();
        // Runs after both buttons are bound, since it writes to each.
        showStartDate();

        fabCreate = view.findViewById(R.id.fab_make_meeting_confirm);
        fabCreate.setOnClickListener(v -> createMeeting());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so the up arrow reaches onOptionsItemSelected; no items are added.
        setHasOptionsMenu(true);
        ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // The action bar can be null when the host has none; then no up arrow is shown.
        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole host activity.
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createMeeting() {
        String name = nameEt.getText() != null ? nameEt.getText().toString() : "";
        // A whitespace-only name is rejected with a snackbar anchored on the confirm button.
        if (name.trim().isEmpty()) {
            Snackbar.make(fabCreate, getString(R.string.error_field_empty), Snackbar.LENGTH_SHORT).show();
            return;
        }
        requireActivity().finish();
    }

    private void showStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        // Same calendar for both buttons: true formats the date button, false the time button.
        btnDate.setText(Strings.formatDateTimeEvent(calendar, true));
        btnTime.setText(Strings.formatDateTimeEvent(calendar, false));
    }

    private void showPickerDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        // Calendar months are zero-based, as is the month this listener receives, so it is stored
        // unchanged.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) -> {
            Calendar refCalendar = Calendar.getInstance();
            // Only the date changes; the chosen time of day is kept.
            refCalendar.setTimeInMillis(startDate);
            refCalendar.set(Calendar.YEAR, year);
            refCalendar.set(Calendar.MONTH, month);
            refCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startDate = refCalendar.getTimeInMillis();
            showStartDate();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Past days cannot be picked.
        dialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
        dialog.show();
    }

    private void showPickerTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        // Opens on the current hour and minute, in 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), (view, hourOfDay, minute) -> {
            Calendar refCalendar = Calendar.getInstance();
            // Only the hour and minute change; the chosen date is kept.
            refCalendar.setTimeInMillis(startDate);
            refCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            // Seconds and milliseconds of the old value stay, so a start of 10:15:42 changed to
            // 18:30 becomes 18:30:42.
            refCalendar.set(Calendar.MINUTE, minute);
            startDate = refCalendar.getTimeInMillis();
            showStartDate();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }
}
