package com.alretix.gui.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.MutableLiveData
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.alretix.core.contract.HomeContract
import com.alretix.core.files.GenericFileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ListMeetingsResponse
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.core.setting.MassiveNotificationPreference
import com.alretix.gui.R
import com.alretix.gui.call.DialBottomSheetFragment
import com.alretix.gui.custom.dialog.ShareDialog
import com.alretix.gui.custom.widget.SheetMenu
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.fragment.RoomsFragment
import com.alretix.gui.fragment.home.CallHistoryLiveDataFragment
import com.alretix.gui.fragment.home.ChatListLiveDataFragment
import com.alretix.gui.utility.Navigator
import com.alretix.service.OfflineMessagesProcessorService
import com.alretix.util.AppUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.hereIAmStartService
import com.alretix.util.hereIAmStopService
import com.alretix.util.intentfilter.BroadcasterKt

import es.dmoral.toasty.Toasty

/**
 * Vista principal que contiene el viewpager mostrando los chats,
 * el historial de las llamadas y las salas
 **/
class HomeActivity : AppCompatActivity(), HomeContract.View {

    // # Variables globales
    // mediante lateinit le puede decir al compilador de Kotlin que promete inicializar la propiedad más adelante,
    // presenter
    private lateinit var presenter: HomeContract.Presenter
    /**
     * These are public so the page fragments can observe them. Values are always set with
     * postValue.
     */
    val liveDataThreadsItems: MutableLiveData<List<ThreadsItem>> = MutableLiveData()
    val liveDataCalls: MutableLiveData<List<BeanLlamada>> = MutableLiveData()
    val liveDataMeetings: MutableLiveData<ListMeetingsResponse> = MutableLiveData()
    private var adapterHome: AdapterHome? = null

    // dialog
    private var massiveAlertDialog: AlertDialog? = null
    private var logoutDialog: ProgressDialog? = null
    /**
     * Read from the "scrollToHistory" extra. It decides both the first page shown and how back
     * behaves.
     */
    private var scrollToHistory = false
    /**
     * Starts as false, so the rooms FAB stays hidden until a meetings response arrives without an
     * error.
     */
    private var roomsEnabled = false

    // header views
    private lateinit var userPhotoIv: SquareImageView
    private lateinit var userNameTv: AppCompatTextView
    private lateinit var userExtensionTv: AppCompatTextView
    private lateinit var userBalanceTv: AppCompatTextView
    private lateinit var userBalancePlusBtn: AppCompatImageButton

    // Fragments
    private val chatListFragment: ChatListLiveDataFragment = ChatListLiveDataFragment()
    private val callHistoryFragment: CallHistoryLiveDataFragment = CallHistoryLiveDataFragment()
    private val roomsFragment: RoomsFragment = RoomsFragment()

    // BroadcastReceiver
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            processOnReceive(intent)
        }
    }

    // # METODOS O FUNCIONES
    // fun para generar el view
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_tabs_toolbar)

        // Presenter
        presenter = HomeContract.Presenter(this)

        // Getting extras
        intent.extras?.let { extras ->
            scrollToHistory = extras.getBoolean("scrollToHistory", false)
        }

        // Toolbar - preparación
        val toolbar = findViewById<Toolbar>(R.id.toolbar_vista_principal)
        setSupportActionBar(toolbar)
        // The toolbar shows no title text.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // button search conversations to open into top of the activity
        findViewById<MaterialButton>(R.id.btn_home_search)?.apply {
            setOnClickListener {
                startActivity(Navigator.activitySearchConversationIntent(this@HomeActivity))
            }
        }

        // abrir las vistas como corresponda segun el item seleccionado
        findViewById<NavigationView>(R.id.navview_vista_principal)
                .setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                        when (menuItem.itemId) {
                            R.id.nav_menu_share_ecard -> startActivity(Navigator.activityVCardIntent(this@HomeActivity)) // abrir el activity share E-Card
                            R.id.nav_menu_compartir -> ShareDialog().show(supportFragmentManager, "shareApp") // compartir la aplicacion o invitar amigos

                            // Started for a result so that onActivityResult can refresh the header
                            // on return.
                            R.id.itConfiguracion -> run { // abrir configuracion de usuario
                                startActivityForResult(Navigator.activityProfileIntent(this@HomeActivity),
                                    RESULT_UPDATE_PROFILE)
                            }
                            R.id.itRedireccionar -> run { // abrir la vista para redireccionar las llamadas activity forward
                                startActivity(Navigator.activityForwardIntent(this@HomeActivity))
                            }
                            R.id.itCerrarSesion -> { // logout - cerrar la sesion de usuario
                                AlertDialog.Builder(this@HomeActivity)
                                        .setTitle(R.string.titulo_cerrar_sesion)
                                        .setMessage(R.string.msj_cerrar_sesion)
                                        .setPositiveButton(R.string.action_confirm) { dialog: DialogInterface, _: Int ->
                                            dialog.dismiss()
                                            presenter.actionLogout()
                                        }
                                        .setNegativeButton(R.string.action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                                        .show()
                            }
                            R.id.nav_menu_business -> run { // open the business page in the browser
                                val openUrlIntent = Navigator.intentOpenBrowser(this@HomeActivity, "https://business.example/")
                                // NEW_TASK is added so the browser opens in its own task.
                                openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(openUrlIntent)
                            }
                            R.id.nav_menu_balance -> run { // view the balance activity
                                startActivity(Navigator.activityBalanceIntent(this@HomeActivity))
                            }
                            R.id.menu_main_settings -> run { // view the settings activity
                                startActivity(Navigator.activitySettingsIntent(this@HomeActivity))
                            }
                            R.id.acc_award -> run { // view the awards by badges
                                startActivity(Navigator.activityAwardsIntent(this@HomeActivity))
                            }
                            R.id.nav_menu_service_notifications -> run { // view the service notifications
                                startActivity(Navigator.activityServiceNotificationsIntent(this@HomeActivity))
                            }
                        }

                        // Returning false tells NavigationView not to mark the tapped item as
                        // selected, so no drawer entry stays highlighted after its screen opens.
                        return false
                    }
                })

        // buscamos las vistas de usuario del navview header view
        val navHeaderView: View = findViewById<NavigationView>(R.id.navview_vista_principal).getHeaderView(0)
        userPhotoIv = navHeaderView.findViewById(R.id.navview_photo_circle_image_view)
        userNameTv = navHeaderView.findViewById(R.id.tv_header_navview_usuario)
        userExtensionTv = navHeaderView.findViewById(R.id.tv_header_navview_extension)
        userBalanceTv = navHeaderView.findViewById(R.id.tv_header_navview_saldo)
        userBalancePlusBtn = navHeaderView.findViewById(R.id.iv_header_navview_plus)
        // The plus button opens the same balance screen as the drawer's balance item.
        userBalancePlusBtn.setOnClickListener {
            startActivity(Navigator.activityBalanceIntent(this))
        }

        // botón hamburguer
        val drawerToggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawer_vista_principal),
                toolbar, R.string.navview_open, R.string.navview_close)
        findViewById<DrawerLayout>(R.id.drawer_vista_principal).addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        // main action floating button
        findViewById<FloatingActionButton>(R.id.fab_open_menu).setOnClickListener {
            // The FAB action follows the current page: page 0 shows the inbox sheet menu, page 1
            // the contacts sheet menu, and page 2 schedules a meeting.
            val pageSelected = findViewById<ViewPager>(R.id.container_view_pager).currentItem
            if (pageSelected == 0) {
                createSheetMenu(R.menu.menu_pre_inbox)
            } else if (pageSelected == 1) {
                createSheetMenu(R.menu.menu_contact_andree)
            } else if (pageSelected == 2) {
                // Without a rooms token the FAB on the rooms page does nothing. The empty string
                // opens the schedule screen with no chat attached.
                if (presenter.isRoomsTokenAvailable)
                    startActivity(Navigator.activityScheduleMeetingFromChat(this, ""))
            }
        }

        // viewpager and tabs
        val fragmentList: List<Fragment> = listOf(chatListFragment, callHistoryFragment, roomsFragment)
        // The page order is fixed: 0 is chats, 1 is call history, 2 is rooms. The FAB handler, the
        // tab listener, enableRoomsButton, checkMissedCallStatus, the scrollToHistory jump and
        // getPageTitle all rely on these indexes, so reordering this list means updating every one
        // of them.
        adapterHome = AdapterHome(
            this,
            fragmentList,
            supportFragmentManager
        )

        // mejorar las transiciones asignando un número concreto de fragments para prevenir el widget IV blanco al transicionar
        findViewById<ViewPager>(R.id.container_view_pager).offscreenPageLimit = 3

        // asignación del adapter
        findViewById<ViewPager>(R.id.container_view_pager).adapter = adapterHome
        findViewById<TabLayout>(R.id.indicator_tab_layout).setupWithViewPager(findViewById(R.id.container_view_pager))
        findViewById<TabLayout>(R.id.indicator_tab_layout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(p0: TabLayout.Tab?) { // unused
                    }

                    override fun onTabUnselected(p0: TabLayout.Tab) { // unused
                    }

                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Page 1 (calls) shows a call icon on the FAB, and every other page shows
                        // an add icon.
                        val iconToFloatingButton: Int = if (tab.position == 1) {
                            R.drawable.ic_call_vectorizado_white
                        } else {
                            R.drawable.ic_add_white
                        }

                        findViewById<FloatingActionButton>(R.id.fab_open_menu).setImageDrawable(
                            AppCompatResources.getDrawable(this@HomeActivity, iconToFloatingButton)
                        )

                        if (tab.position == 0) {
                            findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.VISIBLE
                        } else if (tab.position == 1) {
                            // Missed calls are marked as seen before the badge is checked, so
                            // opening the calls tab clears its badge straight away.
                            LogicHistory.updateAllMissedCalls(applicationContext)
                            checkMissedCallStatus()
                            findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.VISIBLE
                        } else if (tab.position == 2) {
                            // Whether the rooms tab shows the FAB depends on roomsEnabled, which
                            // only uiSetScheduledMeetings sets. INVISIBLE keeps the button's
                            // layout space, unlike GONE.
                            if (roomsEnabled)
                                findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.VISIBLE
                            else
                                findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.INVISIBLE
                        }
                    }
                })

        // broadcast receiver
        // registro del broadcast receiver para escuchar los cambios en el sistema a través de ondas
        registerReceiver(broadcastReceiver, BroadcasterKt().listenChat().listenBroadcast()
                .listenUserUpdate().listenMassive().listenChatRead().listenLogout().listenNewCallHistory().buildListener())

        // subscribe events that use the presenter (GET) and actualiza el theme
        presenter.subscribe() // cargando datos inbox, saldo y historial de llamadas

        presenter.actualThemeApp()
        // The jump to the history page runs after the adapter, the TabLayout binding and the tab
        // listener are all set up. It uses no animation so the activity opens already on that
        // page.
        if (scrollToHistory) {
            findViewById<ViewPager>(R.id.container_view_pager).setCurrentItem(1, false)
        }

        // escanea la carpeta raíz de la app para que sus archivos aparezcan en la galería
        val checker = PermissionUtil.Checker(applicationContext).addPermission("android.permission.WRITE_EXTERNAL_STORAGE")
        // The gallery scan runs only when write storage permission is granted. Any exception from
        // the scan is swallowed so it can never stop onCreate.
        if (checker.isPermissionsGranted()) {
            val fm = GenericFileManager()
            try {
                MediaScannerConnection.scanFile(applicationContext,
                        arrayOf(fm.applicationRootStorage.absolutePath), null
                ) { _, _ ->
                    // unused
                }
            } catch (ignored: Exception) {
            }
        }
    }

    // en onResume se debe comprobar si se ha modificado el tema o no
    override fun onResume() {
        super.onResume()
        // These refreshes run on every resume, so balance, history and meetings are reloaded each
        // time the screen comes back into view.
        presenter.actionSetUserBalance()
        presenter.actionRefreshCallHistory()
        presenter.actionRefreshScheduledMeetings()

        // mostrar alerta si el usuario tiene llamadas sin ver en el historial
        checkMissedCallStatus()

        // mostrar alerta si el usuario tiene notificaciones masivas sin ver
        checkMassiveUnread()

        // recrea la vista cuando el presenter indica que el tema ha cambiado
        if (presenter.recreateApp()) {
            recreate()
        }
    }

    /**
     * The receiver is registered in onCreate and removed here, so broadcasts are handled for the
     * whole lifetime of the activity, even while it is paused.
     */
    override fun onDestroy() {
        super.onDestroy()

        // unregistering the receiver must always be done in pairs at the time of registration
        // otherwise, it will cause an exception therefore it is always very important to do this in pairs
        unregisterReceiver(broadcastReceiver)
    }

    // cierra el drawer si está abierto antes de salir
    override fun onBackPressed() {
        when {
            findViewById<DrawerLayout>(R.id.drawer_vista_principal).isDrawerOpen(GravityCompat.START) ->
                // para saber si esta el slide abierto, en cuyo caso salga del drawer y no cierre la app
                findViewById<DrawerLayout>(R.id.drawer_vista_principal).closeDrawers()
            // When the activity was opened to show history, back finishes it instead of running
            // the default back handling.
            scrollToHistory -> finish()
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The header is refreshed for this request code whatever the resultCode, even if the
            // profile screen was cancelled.
            RESULT_UPDATE_PROFILE -> {
                // actualiza la información del usuario en el navig drawer (lateral)
                presenter.actionSetUserInfo()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The flag is always stored, but visibility only changes when rooms is the current page. On
     * other pages the tab listener reads the flag when rooms gets selected.
     */
    private fun enableRoomsButton(wantEnabled: Boolean) {
        roomsEnabled = wantEnabled
        if (findViewById<ViewPager>(R.id.container_view_pager).currentItem == 2) {
            if (wantEnabled)
                findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.VISIBLE
            else
                findViewById<FloatingActionButton>(R.id.fab_open_menu).visibility = View.INVISIBLE
        }
    }

    private fun processOnReceive(intent: Intent) {
        // A missing action becomes the empty string, which matches no branch and is ignored.
        val action = intent.action ?: ""

        when (action) {
            "actionChatConvUpdated" -> {
                val chatUpdated = BroadcasterKt.decodeChatUpdated(intent)
                if (chatUpdated != null)
                    presenter.processUpdatedItem(chatUpdated.chatId)
            }
            // al crear nuevo mensaje modifica el preview en vista general de inbox
            "actionChatMessageInserted" -> {
                val chatMessageInserted = BroadcasterKt.decodeChatMessageInserted(intent)
                if (chatMessageInserted != null)
                    presenter.processUpdatedItem(chatMessageInserted.chatId)
            }
            // al actualizar un mensaje modifica el preview en vista general de inbox
            "actionChatMessageUpdated" -> {
                val chatMessageUpdated = BroadcasterKt.decodeChatMessageUpdated(intent)
                if (chatMessageUpdated != null)
                    presenter.processUpdatedItem(chatMessageUpdated.chatId)
            }
            // al actualizar un canal
            "actionBroadConvUpdated" -> {
                val broadcastUpdated = BroadcasterKt.decodeBroadcastUpdated(intent)
                if (broadcastUpdated != null)
                    presenter.processUpdatedItem(broadcastUpdated.broadcastId)
            }
            "actionBroadMessageInserted" -> {
                val broadMessageInserted = BroadcasterKt.decodeBroadcastMessageInserted(intent)
                if (broadMessageInserted != null)
                    presenter.processUpdatedItem(broadMessageInserted.broadcastId)
            }
            "actionBroadConvRemoved" -> {
                // A removed channel is decoded with the same decoder as an update, keyed by broadcastId.
                val broadcastUpdated = BroadcasterKt.decodeBroadcastUpdated(intent)
                if (broadcastUpdated != null)
                    presenter.processRemoveItem(broadcastUpdated.broadcastId)
            }

            "actionChatRead" -> {
                val chatRead = BroadcasterKt.decodeChatRead(intent)
                if (chatRead != null)
                    presenter.processUpdatedItem(chatRead.chatId)
            }
            "com.alretix.gui.ACTION_PUSH_USER_CHAT_UPDATED" -> {
                val userUpdate = BroadcasterKt.decodeUserUpdate(intent)
                // An update with an empty singleChatId is ignored, so no refresh is requested for
                // a blank id.
                if (userUpdate != null && userUpdate.singleChatId.count() > 0)
                    presenter.processUpdatedItem(userUpdate.singleChatId)
            }

            // recarga el historial de llamadas
            "com.alretix.gui.ACTION_LOCAL_NEW_CALL_HISTORY" -> {
                // The history is read again from LogicHistory instead of being taken from the
                // intent. postValue delivers it to observers on the main thread.
                val listHistory = LogicHistory.getHistoryList(applicationContext)
                liveDataCalls.postValue(listHistory)
            }

            "actionSessionLogout" -> {
                navigateLogin()
            }

            // nueva notificación masiva
            "com.alretix.gui.ACTION_LOCAL_NEW_MASS_NOTIF" -> {
                checkMassiveUnread()
            }
        }
    }

    // verifica si la cantidad de llamadas perdidas es mayor a "0", en cuyo caso se muestra el indicador de llamadas
    private fun checkMissedCallStatus() {
        val missedCalls = LogicHistory.countMissedCalls(applicationContext)

        if (missedCalls > 0) {
            // set a badge on the second tab
            findViewById<TabLayout>(R.id.indicator_tab_layout).getTabAt(1)!!.orCreateBadge.apply {
                isVisible = true
                number = missedCalls
            }
        } else {
            // remove a badge if exists on the second tab
            findViewById<TabLayout>(R.id.indicator_tab_layout).getTabAt(1)?.removeBadge()
        }
    }

    // verifica si hay notificaciones masivas sin ver para mostrar un mensaje de alerta
    private fun checkMassiveUnread() {
        val massivePreference = MassiveNotificationPreference(this)
        val totalUnread = massivePreference.massiveUnread
        // With zero unread nothing is built or dismissed, so any existing dialog reference is left
        // as it is.
        if (totalUnread > 0) {
            if (massiveAlertDialog == null) {
                // crear alerta
                massiveAlertDialog = AlertDialog.Builder(this)
                        .setMessage(getString(R.string.indicator_massive_unread, totalUnread.toString()))
                        .setPositiveButton(R.string.action_confirm) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            startActivity(Navigator.activityServiceNotificationsIntent(this@HomeActivity))
                        }
                        .setNegativeButton(R.string.action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .create()

                // mostrar
                massiveAlertDialog?.show()
            } else {
                // A dialog already exists here, whether it is showing or was dismissed earlier. It
                // is dropped and this method is called again, so a fresh dialog is built with the
                // current unread count. The second call always finds massiveAlertDialog null, so
                // the recursion stops after one step.
                if (massiveAlertDialog!!.isShowing)
                    massiveAlertDialog!!.dismiss()
                massiveAlertDialog = null
                checkMassiveUnread()
            }
        }
    }

    // abre MakeActivity con el tipo indicado
    internal fun goToMakeActivity(type: Int) {
        // forzamos a cerrar actitivtys secundarios
        val intent = Intent(this@HomeActivity, MakeActivity::class.java)

        // CLEAR_TOP plus NEW_TASK makes MakeActivity the top of its task, so any activities above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val bundle = Bundle()
        // "MCA_makeType" carries the type: 0 is a simple chat, 1 a group, 2 a broadcast. These
        // match the sheet menu items below.
        bundle.putInt("MCA_makeType", type)
        intent.putExtras(bundle)

        startActivity(intent)
    }

    // muestra el menú inferior con las opciones del menú indicado
    internal fun createSheetMenu(resMenu: Int) {
        val sheetMenu = SheetMenu.with(this).apply {
            setTitle(getString(R.string.choose_generic)).setMenu(resMenu).setAutoCancel(true).setClick { item ->
                when (item.itemId) {
                    R.id.menu_call -> DialBottomSheetFragment.withNumber("").show(supportFragmentManager, "makeCall")
                    R.id.menu_contacts -> startActivity(Navigator.activityContactsIntent(this@HomeActivity))
                    R.id.menu_sms -> startActivityForResult(Navigator.activitySmsIntent(this@HomeActivity).setInputData("").build(),
                        18)
                    R.id.menu_history -> {
                        AlertDialog.Builder(this@HomeActivity)
                            .setMessage(R.string.message_delete_call_history)
                            .setPositiveButton(R.string.action_confirm) { dialog: DialogInterface, _: Int ->
                                presenter.actionDeleteCallHistory()
                                // The history is reloaded after the delete call, so the list
                                // posted here is read after the deletion was requested.
                                liveDataCalls.postValue(LogicHistory.getHistoryList(applicationContext)) // actualiza el historial

                                dialog.dismiss()
                            }
                            .setNegativeButton(R.string.action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            .show()
                    }

                    R.id.menu_create_invitations -> startActivity(Navigator.activityInvitationsIntent(this@HomeActivity, false))

                    // This item does not act by itself. It opens a second sheet with menu_inbox.
                    R.id.menu_create_generic -> createSheetMenu(R.menu.menu_inbox)
                    R.id.menu_create_archive -> startActivity(Navigator.activityArchivedChatIntent(this@HomeActivity))

                    R.id.menu_create_chat_simple -> goToMakeActivity(0)
                    R.id.menu_create_chat_group -> goToMakeActivity(1)
                    R.id.menu_create_broadcast -> goToMakeActivity(2)
                }

                false
            }
        }

        sheetMenu.show()
    }

    /**
     * The application context is returned, not the activity, so a holder of it does not keep this
     * activity alive.
     */
    override fun mvpContext(): Context {
        return applicationContext
    }

    override fun errorInternet() {
        errorGeneric(getString(R.string.error_no_internet))
    }

    override fun errorServer(text: String) {
        errorGeneric(text)
    }

    override fun errorSipNotConfigured() {
        errorGeneric(getString(R.string.error_no_sip_configured))
    }

    private fun errorGeneric(text: String) {
        Toasty.error(this@HomeActivity, text, Toast.LENGTH_SHORT).show()
    }

    override fun loadingLogout(wantVisible: Boolean) {
        if (wantVisible) {
            if (logoutDialog == null) {
                logoutDialog = ProgressDialog(this).apply {
                    setTitle(R.string.app_name)
                    setMessage(getString(R.string.msj_cerrando_sesion))
                    isIndeterminate = true
                    // The logout dialog cannot be cancelled, so the user cannot return to this
                    // screen while logout is in progress.
                    setCancelable(false)
                    show()
                }
            }
        } else {
            // The dialog is dismissed only when it is showing. The reference is cleared afterwards.
            if (logoutDialog?.isShowing == true) logoutDialog?.dismiss()
            logoutDialog = null
        }
    }

    override fun navigateCallAudio(number: String, name: String) {
        startActivity(Navigator.activityAudioCallIntent(this, false)
            .number(number)
            .userName(name)
            .isIncoming(false)
            .build())
    }

    override fun navigateCallVideo(number: String, name: String) {
        startActivity(Navigator.activityVideoCallIntent(this).setInputData(number, false).build())
    }

    override fun navigateLogin() {
        startActivity(Navigator.activityLoginIntent(this))
        // finishAffinity closes every activity in this task, so back from the login screen cannot
        // return to the home screen.
        finishAffinity()
    }

    override fun serviceStartHereIAm() {
        hereIAmStartService(this)
    }

    override fun serviceStopHereIAm() {
        jobDispatcherHereIAmStop()
    }

    // detiene el servicio y vuelve al login
    private fun jobDispatcherHereIAmStop() {
        // Stopping the service also sends the user to login and closes the task, the same as
        // navigateLogin.
        hereIAmStopService(this)
        startActivity(Navigator.activityLoginIntent(this))
        finishAffinity()
    }

    // start processing offline messages
    override fun uiOfflineMessagesProcessorStart() {
        startService(Intent(applicationContext, OfflineMessagesProcessorService::class.java))
    }

    override fun uiSetCallHistory(items: List<BeanLlamada?>?) {
        liveDataCalls.postValue(LogicHistory.getHistoryList(applicationContext))
    }

    /**
     * Meetings can be created only when the response carries an empty errorMessage. Any error text
     * hides the FAB on the rooms tab.
     */
    override fun uiSetScheduledMeetings(meetings: ListMeetingsResponse) {
        // check if we should be able to create scheduled meetings due to server errors
        enableRoomsButton(meetings.errorMessage.count() == 0)

        // put to live data
        liveDataMeetings.postValue(meetings)
    }

    // publica los items para los fragments que observan el live data
    override fun uiSetThreadsItems(items: List<ThreadsItem>) {
        // toMutableList posts a new list, so later changes to the caller's list do not alter the
        // posted value.
        liveDataThreadsItems.postValue(items.toMutableList())
    }

    // publica los items para los fragments que observan el live data
    override fun usSetThreadsItemsFromUpdateItem(items: List<ThreadsItem>) {
        liveDataThreadsItems.postValue(items.toMutableList())
    }

    // update the balance on navigation drawer header
    override fun uiSetUserBalance(balance: String) {
        userBalanceTv.text = AppUtil.formatoSaldo(balance)
    }

    override fun uiSetUserInfo(session: UserModel) {
        userExtensionTv.text = AppUtil.formatAnnex(session.extension)

        // nombre completo del usuario
        userNameTv.text = "${session.firstName} ${session.lastName}"

        // carga la foto si es una url de imagen, si no muestra la imagen por defecto
        when (Strings.isStringImageUrl(session.mediumPhoto)) {
            true -> {
                ImageLoaderManager(applicationContext)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(session.mediumPhoto)
                    .loadImageAsyncRounded(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            // A failed load (null bitmap) falls back to the same default person
                            // image used for non-image URLs.
                            when (bitmap != null) {
                                true -> userPhotoIv.setImageBitmap(bitmap)
                                else -> userPhotoIv.setImageDrawable(AppCompatResources.getDrawable(this@HomeActivity, R.drawable.ic_person))
                            }
                        }
                    })
            }

            false -> {
                userPhotoIv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_person))
            }
        }
    }

    /**
     * A refresh of the threads list also calls actionHereIAm.
     */
    fun processThreadsItemsRefresh() {
        presenter.actionRefreshThreadsItems()
        presenter.actionHereIAm()
    }

    fun processThreadsItemClick(threadsItem: ThreadsItem) {
        // Without a session no conversation opens and the user is sent to login. Types 1 and 2
        // open a chat, type 3 opens a broadcast, and any other type does nothing.
        if (presenter.isSessionAvailable) {
            when (threadsItem.type) {
                1 -> {
                    startActivity(Navigator.activityChatConversationIntent(this).setInputChatId(threadsItem.id).build())
                }
                2 -> {
                    startActivity(Navigator.activityChatConversationIntent(this).setInputChatId(threadsItem.id).build())
                }
                3 -> {
                    startActivity(Navigator.activityBroadcastConversation(this).setBroadcastId(threadsItem.id).build())
                }
            }
        } else {
            // loggear de nuevo para recuperar sesion
            navigateLogin()
        }
    }

    fun processThreadsItemOnLongClick(threadsItem: ThreadsItem) {
        AlertDialog.Builder(this@HomeActivity)
                .setTitle(threadsItem.title)
                .setMessage(R.string.title_menu_choose_actions)
                .setPositiveButton(R.string.action_archive) { dialog: DialogInterface, _: Int ->
                    presenter.actionArchiveThreadsItem(threadsItem)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.menu_acc_delete) { dialog: DialogInterface, _: Int ->
                    // before delete also delete the notification for this chat with this id
                    if (threadsItem.type == 1 || threadsItem.type == 2) {
                        presenter.getNotificationId(threadsItem.id).apply {
                            AppUtil.clearNotification(applicationContext, this)
                        }
                    }

                    // delete a threadsItem from main view list control from Presenter
                    presenter.actionDeleteThreadsItem(threadsItem)
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.action_cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }.show()
    }

    fun processCallHistoryClicked(beanLlamada: BeanLlamada, position: Int) {
        AlertDialog.Builder(this@HomeActivity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.dialog_select_option)
            .setPositiveButton(R.string.texto_llamar) { dialog: DialogInterface, _: Int ->
                val myNumber: String = beanLlamada.nro_Origen ?: ""
                val partnerNumber: String = beanLlamada.nro_Destino ?: ""

                // A null call type places no call, but the dialog is still dismissed.
                beanLlamada.tipo_Llamada?.apply {
                    // 8 y 12 llaman al número de destino, el resto al número de origen
                    // 8, 9 y 10: llamada de audio; 11, 12 y 13: llamada de video
                    when (this) {
                        "8" -> presenter.actionCallAudio(partnerNumber, partnerNumber)
                        "9" -> presenter.actionCallAudio(myNumber, myNumber)
                        "10" -> presenter.actionCallAudio(myNumber, myNumber)
                        "11" -> presenter.actionCallVideo(myNumber, myNumber)
                        "12" -> presenter.actionCallVideo(partnerNumber, partnerNumber)
                        "13" -> presenter.actionCallVideo(myNumber, myNumber)
                    }
                }

                dialog.dismiss()
            }
            .setNegativeButton(R.string.texto_eliminar) { dialog: DialogInterface, _: Int ->
                presenter.actionDeleteCallHistory(beanLlamada)

                // actualiza el historial
                liveDataCalls.postValue(LogicHistory.getHistoryList(applicationContext))
                dialog.dismiss()
            }
            .setNeutralButton(R.string.action_cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setCancelable(false).show()
    }

    // this is for force rooms presenter to check if we need to load all scheduled meetings
    fun bypassLoadMeetings() {
        presenter.actionRefreshScheduledMeetings()
    }

    class AdapterHome(private val context: Context,
                      private val fragments: List<Fragment>,
                      manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

        /**
         * This returns the same instances created as fields, so a page always maps to the one
         * fragment the activity already holds.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Positions 0 to 2 get their tab titles. Any other position falls back to the app
            // name.
            val res = when (position) {
                0 -> context.getString(R.string.tab_title_inbox)
                1 -> context.getString(R.string.tab_title_calls)
                2 -> context.getString(R.string.tab_title_rooms)
                else -> context.getString(R.string.app_name)
            }

            // toUpperCase uses the device's default locale, so the result depends on locale. For
            // example, in Turkish "i" becomes a dotted capital I.
            return res.toUpperCase()
        }
    }

    companion object {
        /**
         * The request code used when opening the profile. onActivityResult matches it to refresh
         * the drawer header.
         */
        const val RESULT_UPDATE_PROFILE = 301
    }
}
