/*
 * Shows one event as tabs in a ViewPager filled by AdapterEventPager, with a toolbar menu of two
 * actions: edit, which starts EditEventActivity, and add members, which opens a QR code dialog.
 * The menu is rebuilt in onPrepareOptionsMenu and dispatched by item id in onOptionsItemSelected,
 * and the up arrow finishes the activity.
 */
package com.alretix.gui.main.talk.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterEventPager;
import com.alretix.gui.custom.dialog.ShowQRCodeFragment;

public class EventActivity extends AppCompatActivity {

    /**
     * Ids for the menu items added in onPrepareOptionsMenu and matched in onOptionsItemSelected;
     * they must differ from each other and from android.R.id.home, or the switch would send a tap
     * to the wrong action.
     */
    private static final int OPTION_ADD_MEMBERS = 2;
    private AdapterEventPager adapter;
    private static final int OPTION_EDIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_event);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout_event);
        ViewPager pager = (ViewPager) findViewById(R.id.pager_event);
        adapter = new AdapterEventPager(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is about to be shown, so clearing it first
        // keeps the two items from being added again on every call.
        menu.clear();
        menu.add(Menu.NONE, OPTION_EDIT, Menu.NONE, R.string.menu_event_edit).setIcon(R.drawable.ic_edit_white);
        menu.add(Menu.NONE, OPTION_ADD_MEMBERS, Menu.NONE, R.string.menu_add_broadcast_members).setIcon(R.drawable.ic_edit_white);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTION_EDIT:
                openEditEvent();
                break;
            case OPTION_ADD_MEMBERS:
                showQRAddMembers();
                break;
            // After the switch, every id, handled or not, is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openEditEvent() {
        Intent intent = new Intent(this, EditEventActivity.class);
        startActivity(intent);
    }

    private void showQRAddMembers() {
        // The dialog is shown through the activity's fragment manager under the tag "show_qr", so
        // it can be found again by that tag.
        ShowQRCodeFragment.newInstance("123456abcdef").show(getSupportFragmentManager(), "show_qr");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
