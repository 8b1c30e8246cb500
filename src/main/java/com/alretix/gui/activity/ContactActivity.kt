/*
 * Hosts a contact list screen as the passive view of an MVP pair: it creates the presenter and
 * forwards menu selections, activity results and permission results to it. It also exposes small
 * view operations that the presenter drives. The screen state lives here: the loading bar, the
 * toolbar title, the action mode and the RecyclerView. Decisions about what to show stay with the
 * presenter. The views are bound only in setupViews, so it must run before any method that touches
 * loadingPbar or recycler, because those lateinit fields would otherwise throw.
 */
package com.alretix.gui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.contract.ContactContract
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.ContactInfoDialog
import com.alretix.gui.entity.Contact
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import es.dmoral.toasty.Toasty

class ContactActivity : AppCompatActivity(), ContactContract.View {

    /**
     * Holds the action mode started through mvpStartActionMode and is null when none is active, so
     * a second finish call does nothing.
     */
    private var actionMode: ActionMode? = null
    private lateinit var presenter: ContactContract.Presenter

    /**
     * Bound in setupViews; reading these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingPbar: ProgressBar
    private lateinit var recycler: FastScrollRecyclerView

    /*****************************************
     *                                      *
     *          AppCompatActivity           *
     *                                      *
     *****************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        // The presenter is built only after setContentView, so any findViewById it triggers
        // through setupViews finds the inflated layout.
        presenter = ContactContract.Presenter(this)
        presenter.onCreate()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_contact_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_contact_search -> presenter.openActionModeSearchContact()
            R.id.menu_contact_update -> presenter.refreshContacts()
            R.id.menu_contact_filter -> presenter.askFilter()
        }

        // Every item, handled here or not, still reaches the superclass, and the superclass result
        // is what gets returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter.processOnActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.processOnRequestPermissionsResult(requestCode, grantResults)
    }

    /*****************************************
     *                                      *
     *          ContactContract.View        *
     *                                      *
     *****************************************/

    override fun mvpContext(): Context {
        return this
    }

    override fun mvpRequestPermissions(permissionsToRequest: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissionsToRequest, requestCode)
    }

    override fun mvpStartActionMode(actionModeCallback: ActionMode.Callback) {
        actionMode = startSupportActionMode(actionModeCallback)
    }

    override fun mvpFinishActionMode() {
        // The field is cleared after finishing, so a later call sees null and does nothing.
        actionMode?.let {
            it.finish()
            actionMode = null
        }
    }

    /**
     * Goes straight to the superclass back handling, so the presenter can trigger the default back
     * behaviour on demand.
     */
    override fun forceOnBackPressed() {
        super.onBackPressed()
    }

    override fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadingPbar = findViewById(R.id.pbar)
        recycler = findViewById(R.id.recycler_contacts)

        // The list is vertical and not reversed, so the adapter's first contact sits at the top.
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    override fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showUpdatingContacts() {
        loadingPbar.visibility = View.VISIBLE
    }

    override fun hideUpdatingContacts() {
        loadingPbar.visibility = View.GONE
    }

    override fun setTitleFilter(text: String) {
        supportActionBar?.setTitle(text)
    }

    override fun showFilterOptions(currentOption: Int, callback: Callback<Int>) {
        // Filter options are 1-based, dialog positions are 0-based
        AlertDialog.Builder(this)
            .setTitle(R.string.title_menu_choose_actions)
            .setSingleChoiceItems(R.array.array_filter_contacts, currentOption - 1) { di, position ->
                callback.done(position + 1)
                // For example, with currentOption 2 the dialog pre-checks position 1, and tapping
                // position 0 hands 1 to the callback. With currentOption 0 the checked index is
                // -1, so nothing is pre-checked. The dialog then closes, so each opening delivers
                // at most one choice.
                di.dismiss()
            }
            .setNegativeButton(R.string.action_cancel) { di, _ ->
                di.dismiss()
            }
            .show()
    }

    override fun showContactInfo(contact: Contact, lookUpKeyCallback: Callback<String>) {
        val contactInfoDos = ContactInfoDialog.newInstance(contact)
        // The lookup key callback is attached before show, so the dialog can report a key back to
        // the presenter.
        contactInfoDos.setLookupKeyCallback(lookUpKeyCallback)
        contactInfoDos.show(supportFragmentManager, "contactInfoDialog")
    }

    override fun getRecyclerView(): RecyclerView {
        return recycler
    }

    override fun openEditContact(lookUpKey: String, requestCode: Int) {
        // Appending the lookup key to the contacts lookup URI addresses a single contact.
        val uri = ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon()
            .appendPath(lookUpKey)
        // The extra asks the contacts editor to return once saving completes. The result then
        // arrives in onActivityResult with this requestCode and is passed to the presenter.
        val intent = Intent(Intent.ACTION_EDIT)
            .setData(uri.build())
            .putExtra("finishActivityOnSaveCompleted", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, requestCode)
    }

}
