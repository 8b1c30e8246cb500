/*
 * Binds the broadcast edit layout and serves as the view side of EditBroadcastContract: clicks,
 * the privacy choice, back, up, permission answers and activity results all go to the presenter,
 * and the presenter reads and fills the form, lists and feedback through the overridden members.
 * Every view field is lateinit and is bound only in setupViews, so reading any of them before the
 * presenter has made that call throws UninitializedPropertyAccessException. Leaving the screen
 * also passes through the presenter, which finally calls mvpForceOnBackPressed. Loading is a
 * single blocking ProgressDialog that showLoading replaces and hideLoading clears.
 */
package com.alretix.gui.main.talk.broadcast

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.alretix.core.contract.EditBroadcastContract
import com.alretix.gui.R
import com.volokh.danylo.hashtaghelper.HashTagHelper
import es.dmoral.toasty.Toasty

/**
 * The broadcast creator's edit screen: photo, name, description with #hashtags, privacy, members
 * (added with the + button from a search or from conversations) and pending join requests. The
 * presenter holds the state and sends it in one update.
 */
class EditKBroadcastActivity : AppCompatActivity(), EditBroadcastContract.View {

    /**
     * Created in onCreate with this activity as its view; each listener bound in setupViews calls
     * into it.
     */
    private lateinit var presenter: EditBroadcastContract.Presenter

    private lateinit var photoIv: AppCompatImageView
    private lateinit var nameEt: TextInputEditText
    private lateinit var descriptionEt: TextInputEditText
    private lateinit var privacyLayout: View
    private lateinit var privacyRg: RadioGroup
    private lateinit var membersCountTv: AppCompatTextView
    private lateinit var requestersCountTv: AppCompatTextView
    private lateinit var membersRv: RecyclerView
    private lateinit var requestsRv: RecyclerView

    /**
     * Null whenever no loading dialog exists; showLoading and hideLoading keep it that way.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the presenter starts so that the findViewById calls in
        // setupViews find their views.
        setContentView(R.layout.activity_edit_broadcast)
        presenter = EditBroadcastContract.Presenter(this)
        // Calls setupViews first, then fills the views from the stored broadcast.
        presenter.onCreate()
    }

    override fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        photoIv = findViewById(R.id.iv_edit_broadcast_photo)
        // The photo and its separate button both start the same photo selection.
        photoIv.setOnClickListener { presenter.selectPhoto() }
        findViewById<View>(R.id.ib_edit_broadcast_select_photo).setOnClickListener { presenter.selectPhoto() }

        nameEt = findViewById(R.id.et_edit_broadcast_name)
        descriptionEt = findViewById(R.id.et_edit_broadcast_description)
        // The hashtags sent with the update are the ones written in the description.
        HashTagHelper.Creator.create(ContextCompat.getColor(this, R.color.colorPrimary), null).handle(descriptionEt)

        privacyLayout = findViewById(R.id.lay_edit_broadcast_privacy)
        privacyRg = findViewById(R.id.rg_broadcast_privacy)
        // Passes the raw button id. RadioGroup.check also fires this listener unless that button
        // is already checked, so a setPrivacy call from the presenter comes back to it as a
        // change.
        privacyRg.setOnCheckedChangeListener { _, checkedId -> presenter.processOnCheckedChange(checkedId) }

        membersCountTv = findViewById(R.id.tv_edit_broadcast_members_count)
        requestersCountTv = findViewById(R.id.tv_edit_broadcast_requests_count)

        membersRv = findViewById(R.id.rv_edit_broadcast_members)
        // Both lists are vertical and not reversed.
        membersRv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        requestsRv = findViewById(R.id.rv_edit_broadcast_requests)
        requestsRv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<FloatingActionButton>(R.id.fab_edit_broadcast_add_members).setOnClickListener { presenter.askAddMembers() }
        findViewById<FloatingActionButton>(R.id.fab_edit_broadcast_save).setOnClickListener { presenter.updateBroadcast() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow is handled like the system back key, so both go through the
        // presenter.
        if (item.itemId == android.R.id.home) {
            presenter.processOnBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The presenter ignores back while a save or search is running.
        presenter.processOnBackPressed()
    }

    override fun onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window, for example
        // when the screen closes during a save.
        hideLoading()
        super.onDestroy()
    }

    /**
     * Only the request code and the grant results are passed on, so the presenter tells requests
     * apart by code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.processOnRequestPermissionResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passed on whatever the result code; a cancelled pick yields no bitmap there.
        presenter.processOnActivityResult(requestCode, data)
    }

    //region EditBroadcastContract.View

    /**
     * The activity itself, since the presenter opens dialogs and sheets with it.
     */
    override fun mvpContext(): Context = this

    override fun mvpStartActivityForResult(intent: Intent, requestCode: Int) = startActivityForResult(intent, requestCode)

    /**
     * Calls the superclass directly. Calling this class's onBackPressed would hand control back to
     * the presenter and loop, so this is the call that actually closes the screen.
     */
    override fun mvpForceOnBackPressed() = super.onBackPressed()

    override fun mvpIntent(): Intent = intent

    override fun mvpRequestPermissions(permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(this, permissions, requestCode)

    override fun mvpFragmentManager(): FragmentManager = supportFragmentManager

    override fun setBroadcastPhoto(bitmap: Bitmap) = photoIv.setImageBitmap(bitmap)

    /**
     * Reads as an empty string when the field has no text object; writing replaces the whole field
     * content.
     */
    override var broadcastName: String
        get() = nameEt.text?.toString() ?: ""
        set(value) = nameEt.setText(value)

    /**
     * The hashtag list is parsed from this text. For example, '#fun #fun #día_1!' gives fun and
     * día_1, because a tag ends at the first character that is not a letter, mark, digit or
     * underscore.
     */
    override var broadcastDescription: String
        get() = descriptionEt.text?.toString() ?: ""
        set(value) = descriptionEt.setText(value)

    /**
     * Takes a RadioButton id from the privacy group, not an index.
     */
    override fun setPrivacy(resButton: Int) = privacyRg.check(resButton)

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    override fun setVisibilityPrivacy(visibleView: Int) {
        privacyLayout.visibility = visibleView
    }

    /**
     * The words after each '#' in the description, without the '#', each once.
     */
    override val broadcastHashtags: List<String>
        get() = Regex("#([\\p{L}\\p{M}\\p{N}_]+)").findAll(broadcastDescription).map { it.groupValues[1] }.distinct().toList()

    /**
     * The count comes from the caller, not from the list's adapter, so the caller must keep the
     * label and the list in step.
     */
    override fun updateCountMembers(count: Int) {
        membersCountTv.text = getString(R.string.lb_members_count, count)
    }

    override fun updateCountRequesters(count: Int) {
        requestersCountTv.text = getString(R.string.lb_requests_count, count)
    }

    /**
     * Only a layout manager is set in this class. No adapter is attached here, so the list stays
     * empty until one is set from outside.
     */
    override val recyclerMembers: RecyclerView
        get() = membersRv

    override val recyclerRequests: RecyclerView
        get() = requestsRv

    override fun hideLoading() {
        // Checks isShowing before dismissing and then drops the reference, so a second call, or a
        // call with no dialog, does nothing.
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
        progressDialog = null
    }

    override fun showLoading(text: String) {
        // Closing any earlier dialog first keeps at most one loading dialog on screen.
        hideLoading()
        progressDialog = ProgressDialog(this).apply {
            // Not cancelable: it closes only when the request answers.
            setCancelable(false)
            isIndeterminate = true
            setMessage(text)
            show()
        }
    }

    override fun showError(text: String) {
        // The three feedback calls differ only in their Toasty style; all use the short duration.
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(text: String) {
        Toasty.success(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showInformation(text: String) {
        Toasty.info(this, text, Toast.LENGTH_SHORT).show()
    }

    //endregion
}
