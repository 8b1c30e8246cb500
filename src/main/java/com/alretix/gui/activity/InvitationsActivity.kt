/*
 * Shows the user's invitations in a list and lets them join with a code that is either typed or
 * scanned. For a scan, the camera permission is checked first. Then QRActivity is started and a
 * non-exported receiver listens for the GET_INVITATION_CODE action. The receiver unregisters
 * itself and passes the code to presenter.subscribeUser. A typed code goes straight to the same
 * call. The presenter reports back through the View methods to fill the list, show a blocking
 * progress dialog, or show toasts. receiverRegistered records whether the receiver is registered,
 * so onDestroy unregisters it only while it still is.
 */
package com.alretix.gui.activity

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.contract.InvitationContract
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterInvitations
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.utility.Navigator
import com.alretix.util.PermissionUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender
import es.dmoral.toasty.Toasty

class InvitationsActivity : AppCompatActivity(), InvitationContract.View {

    private lateinit var presenter: InvitationContract.Presenter

    private var adapter: AdapterInvitations? = null
    private lateinit var recyclerView: RecyclerView
    private var progressDialog: ProgressDialog? = null
    private lateinit var noElementsTv: AppCompatTextView
    private lateinit var noElementsIv: AppCompatImageView
    /**
     * Set from a notification extra. When true, Back restarts from the splash screen and clears
     * the task instead of returning to the previous screen.
     */
    private var forceGoToHome = false
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private var receiverRegistered = false

    companion object {
        /**
         * The only action in the filter that openQRScanner registers for the receiver.
         */
        const val GET_INVITATION_CODE = "getInvitationCode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitations)
        val extras = intent.extras
        if (extras != null) {
            forceGoToHome = extras.getBoolean("extra.alretix.CHAT_IS_FROM_NOTIF", false)
        }
        setupToolbar()
        setupViews()
        // The views are set up before setupData runs, because the View callbacks it may trigger
        // use the adapter and the empty-state views.
        presenter = InvitationContract.Presenter(this)
        presenter.setupData()
    }

    override fun onDestroy() {
        if (receiverRegistered) prepareUnregisterReceiver()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_invitations, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_invitation_scan_code -> openQRScanner()
            R.id.menu_invitation_write_code -> writeInvitationCode()
        }
        // The super result is returned even for handled items; the home item finishes the
        // activity.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (forceGoToHome) {
            startActivity(Navigator.activitySplashIntent(this))
            finishAffinity()
        } else super.onBackPressed()
    }

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val invitationCode = intent.extras!!.getString("extra.alretix.INVITATION_CODE")
            // Unregistering before subscribing means one scan leads to one subscription. onDestroy
            // then skips the unregister call.
            prepareUnregisterReceiver()
            presenter.subscribeUser(invitationCode!!)
        }
    }

    private fun prepareUnregisterReceiver() {
        unregisterReceiver(receiver)
        receiverRegistered = false
    }

    private fun setupViews() {
        noElementsTv = findViewById(R.id.tv_no_invitations)
        noElementsIv = findViewById(R.id.iv_no_elements)
        recyclerView = findViewById(R.id.recycler_invitations)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
				this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        // Tapping a row sends its ThreadsItem to the presenter.
        adapter = AdapterInvitations(this, object : Callback<ThreadsItem> {

            override fun done(result: ThreadsItem) = presenter.processOnBroadcastClicked(result)
        })
        recyclerView.adapter = adapter
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_invitations)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun showNoElements(wantVisible: Boolean) {
        noElementsIv.visibility = if (wantVisible) View.VISIBLE else View.GONE
        noElementsTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    private fun writeInvitationCode() {
        // Opens a text dialog with an empty initial value. The callback receives the entered text.
        Dialogs.showDialogInputText(this, getString(R.string.hint_invitation_code), "", InputType.TYPE_CLASS_TEXT, object: Callback<String> {

            override fun done(result: String) {
                // Only an exactly empty string is rejected. Whitespace-only text is still sent to
                // subscribeUser.
                if (result.isNotEmpty()) presenter.subscribeUser(result)
                else showErrorGeneric(getString(R.string.error_field_empty))
            }
        })
    }

    private fun openQRScanner() {
        val context = this
        val checker = PermissionUtil.Checker(context)
        checker.addPermission(Manifest.permission.CAMERA)
        // With the permission granted, the scanner opens and the receiver is registered to catch
        // its result. Otherwise the permission is requested with code 101.
        if (checker.isPermissionsGranted) {
            startActivity(Intent(context, QRActivity::class.java))
            val filter = IntentFilter()
            filter.addAction(GET_INVITATION_CODE)
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        } else {
            // Request code 101 is matched in onRequestPermissionsResult, which then calls
            // openQRScanner again.
            ActivityCompat.requestPermissions(this, checker.permissionsToRequest, 101)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // On a grant, only request 101 reopens the scanner. A failed check shows the denied
        // message whatever the request code is.
        if (PermissionUtil.isPermissionsGranted(grantResults)) {
            when (requestCode) {
                101 -> openQRScanner()
            }
        } else {
            showErrorGeneric(getString(R.string.permission_denied_message))
        }
    }

    /**
     * Gives the presenter the application context, not this activity.
     */
    override fun mvpContext(): Context = applicationContext

    override fun mvpFinishActivity() = finish()

    /**
     * Broadcasts a chat-read notice for the thread through the app's Sender.
     */
    override fun notifyThreadsItemCreated(broadcastId: String) { Sender(this).sendChatRead(broadcastId) }

    override fun setupInvitations(items: List<ThreadsItem>) {
        adapter?.setItems(items)
        // Redraws the whole list. An empty list shows the no-invitations placeholder.
        adapter?.notifyDataSetChanged()
        showNoElements(items.isEmpty())
    }

    override fun goToConversation(broadcastId: String) {
        val intent = Navigator.activityBroadcastConversation(this)
                .setBroadcastId(broadcastId)
                .setIsFromInvitation()
                .build()
        startActivity(intent)
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the presenter hides it. Each show
     * call creates a new dialog in the field.
     */
    override fun showIndicatorSuscribing(wantVisible: Boolean) {
        if (wantVisible) {
            progressDialog = ProgressDialog(this).apply {
                setMessage(getString(R.string.suscribing))
                isIndeterminate = true
                setCancelable(false)
                show()
            }
        } else progressDialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun showSuccessRequestSent() {
        Toasty.info(this, getString(R.string.message_pending_accept_invitation), Toast.LENGTH_SHORT).show()
    }

    override fun showErrorGeneric(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Like showErrorEmptyField, this reuses the error toast with a fixed string resource.
     */
    override fun showErrorNoInternet() = showErrorGeneric(getString(R.string.error_no_internet))

    override fun showErrorEmptyField() = showErrorGeneric(getString(R.string.error_field_empty))
}
