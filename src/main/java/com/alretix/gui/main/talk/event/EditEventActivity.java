/*
 * Hosts the event editing screen: a toolbar with an up arrow, tabbed pages in a ViewPager filled
 * by AdapterEditEvent, and a floating save button wired to saveEventServer. onCreate builds all of
 * this once, and onOptionsItemSelected closes the screen when the up arrow is pressed.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.alretix.gui.R;
import com.alretix.gui.custom.adapter.AdapterEditEvent;

public class EditEventActivity extends AppCompatActivity {

    private FloatingActionButton fabSave;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it; the null check skips the up arrow if no action bar is available.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_edit_event);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fabSave = (FloatingActionButton) findViewById(R.id.fab_edit_event_update);
        fabSave.setOnClickListener(v -> saveEventServer());
        pager = (ViewPager) findViewById(R.id.pager_edit_event);
        AdapterEditEvent adapter = new AdapterEditEvent(this, getSupportFragmentManager());
        // The adapter is set before setupWithViewPager so the TabLayout can build its tabs from it
        // straight away.
        pager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout_event);
        tabLayout.setupWithViewPager(pager);
    }

    private void saveEventServer() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home; finishing returns to the previous screen, and
        // the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
