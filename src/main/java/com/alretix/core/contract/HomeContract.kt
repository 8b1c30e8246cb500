/*
 * Drives the home view: the View interface lists every callback the presenter can make, and the
 * Presenter fetches data from LogicAlreTix and LogicHistory and pushes results back through those
 * callbacks. The presenter keeps its own working copy of the conversation list in threadsItems.
 * Archive, delete, update and remove actions first change that copy, then re-send it or reload it.
 * subscribe is the entry point: it shows user info, prepares notification storage, starts the
 * offline processor when messages are queued, loads conversations and starts the HereIAm service.
 * Fetching scheduled meetings needs a rooms token, which the presenter obtains by logging in on
 * the first call.
 */
package com.alretix.core.contract

import android.content.Context
import android.util.Log
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.model.ListMeetingsResponse
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanBalance
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.core.utility.Callback
import com.alretix.gui.entity.ThreadsItem

class HomeContract {

    /**
     * Callbacks the presenter uses to show data, report errors and navigate; mvpContext supplies
     * the Context for Logic.get and the LogicHistory calls.
     */
    interface View {
        fun mvpContext(): Context

        fun errorInternet()
        fun errorServer(text: String)
        fun errorSipNotConfigured()

        fun serviceStartHereIAm()
        fun serviceStopHereIAm()
        fun uiOfflineMessagesProcessorStart()

        fun uiSetThreadsItems(items: List<ThreadsItem>)
        fun usSetThreadsItemsFromUpdateItem(items: List<ThreadsItem>)

        fun navigateCallAudio(number: String, name: String)
        fun navigateCallVideo(number: String, name: String)
        fun uiSetCallHistory(items: List<BeanLlamada?>?)
        fun uiSetScheduledMeetings(meetings: ListMeetingsResponse)

        fun uiSetUserInfo(session: UserModel)
        fun uiSetUserBalance(balance: String)
        fun loadingLogout(wantVisible: Boolean)
        fun navigateLogin()
    }

    class Presenter(view: View) {
        internal val view: View
        internal val logic: LogicAlreTix
        /**
         * The same list object is handed to the view on every ui call, rather than a new list each
         * time.
         */
        private val threadsItems: ArrayList<ThreadsItem>
        /**
         * Starts at 3 until actualThemeApp reads settingNightMode; recreateApp compares against
         * this value.
         */
        private var actualTheme = 3

        init {
            this.view = view
            // Logic is resolved during construction, so the view must already return a usable
            // context at that point.
            logic = Logic.get(this.view.mvpContext())
            threadsItems = ArrayList()
        }

        // ---------------------------------------------------------------------------------------- //
        // Lifecycle
        // ---------------------------------------------------------------------------------------- //

        fun subscribe() {
            actionSetUserInfo()

            // Suscribir ThreadsItem-Notifee
            logic.prepareNotificationIdsDatabase()

            // Habilitar las notificaciones de chat una sola vez
            logic.prepareChatNotificationsEnabledOnce(view.mvpContext())

            // Si hay mensajes offline, servicio de encolado de mensajes offline
            if (logic!!.isOfflineMessagesQueued) {
                view.uiOfflineMessagesProcessorStart()
            }

            // Cargar la lista de conversaciones
            actionRefreshThreadsItems()

            // Iniciar el servicio HereIAm
            view.serviceStartHereIAm()
        }

        // ---------------------------------------------------------------------------------------- //
        // Action
        // ---------------------------------------------------------------------------------------- //

        fun actionArchiveThreadsItem(threadsItem: ThreadsItem) {
            logic!!.archiveThreadsItem(threadsItem)
            // The local entry is removed and the list reloaded only when the id is found;
            // otherwise logic changes but the view is not refreshed.
            for (i in threadsItems.indices) {
                if (threadsItems[i].id == threadsItem.id) {
                    threadsItems.removeAt(i)
                    actionRefreshThreadsItems()
                    // The break is required because indices was fixed before removeAt, so
                    // continuing could read past the shortened list; only the first match is
                    // removed.
                    break
                }
            }
        }

        fun actionCallAudio(number: String, name: String) {
            // Both a configured SIP account and a non-empty number are required; if either is
            // missing, errorSipNotConfigured is reported.
            if (logic!!.isSipConfigured(view.mvpContext()) && number.isNotEmpty()) {
                view.navigateCallAudio(number, name)
            } else {
                // La cuenta SIP no está configurada o el número está vacío
                view.errorSipNotConfigured()
            }
        }

        fun actionCallVideo(number: String, name: String) {
            // An empty number skips everything, and the view receives no callback.
            if (number.isNotEmpty()) {
                logic!!.launchCallIncoming(1, number, object : Callback<String?> {
                    override fun done(errorMessage: String?) {
                        // An empty error message means success and opens the video call; any other
                        // text goes to errorServer.
                        if (errorMessage!!.isEmpty()) {
                            view.navigateCallVideo(number, name)
                        } else {
                            // Error en la interacción con el servidor
                            view.errorServer(errorMessage)
                        }
                    }
                })
            }
        }

        fun actionDeleteCallHistory() {
            // Entries are deleted one by one from the list read at this moment, and the view is
            // not told; actionRefreshCallHistory re-reads the history.
            val historyList: List<BeanLlamada?> = LogicHistory.getHistoryList(
                view.mvpContext()
            )
            var i = 0
            val l = historyList.size
            while (i < l) {
                LogicHistory.deleteCallIO(view.mvpContext(), historyList[i]) // Borrar historial de llamadas
                i++
            }
        }

        fun actionDeleteCallHistory(beanLlamada: BeanLlamada) {
            LogicHistory.deleteCallIO(view.mvpContext(), beanLlamada) // Borrar historial de llamadas
        }

        fun actionDeleteThreadsItem(threadsItem: ThreadsItem) {
            logic!!.deleteThreadsItem(threadsItem)
            for (i in threadsItems.indices) {
                if (threadsItems[i].id == threadsItem.id) {
                    threadsItems.removeAt(i)
                    actionRefreshThreadsItems()
                    break
                }
            }
        }

        fun actionHereIAm() {
            Log.d("#Rest", "releaseEnqueuedMessages from HomeContract")
            // Performs the same release that runs at the end of every actionRefreshThreadsItems.
            logic!!.releaseEnqueuedMessages()
        }

        fun actionRefreshCallHistory() {
            val historyList: List<BeanLlamada?> = LogicHistory.getHistoryList(
                view.mvpContext()
            )
            view.uiSetCallHistory(historyList)
        }

        fun actionRefreshThreadsItems() {
            // Preparar nuevas copias para la vista.
            threadsItems.clear()
            // Clearing before addAll replaces the contents instead of appending, so repeated
            // refreshes don't duplicate items.
            threadsItems.addAll(logic!!.getThreadsItems(false, 0))
            view.uiSetThreadsItems(threadsItems)

            Log.d("#Rest", "releaseEnqueuedMessages from HomeContract")
            logic!!.releaseEnqueuedMessages()
        }

        /**
         * Empty until veetingLogin succeeds; it lives only in this presenter, so a new presenter
         * has to log in again.
         */
        private var roomsToken = ""

        // verifica si ya tienes un rooms token
        val isRoomsTokenAvailable: Boolean
            get() = roomsToken.isNotEmpty()

        /**
         * Runs in two phases: without a token it logs in and calls itself again, and with a token
         * it loads invited meetings followed by the user's own meetings.
         */
        fun actionRefreshScheduledMeetings() {

            // A missing session gives an empty email, which the no-token branch then rejects.
            val email: String = logic!!.session?.email ?: ""

            if (isRoomsTokenAvailable) {

                Log.d("#Rooms","datos pal rooms: " + email)

                logic!!.meetingInvitedList(email, object  : Callback<ListMeetingsResponse> {
                    override fun done(invitedMeetingList: ListMeetingsResponse) {
                        logic!!.meetingList(roomsToken, object  : Callback<ListMeetingsResponse> {
                            override fun done(response: ListMeetingsResponse) {
                                // Create a new list combining the invited meetings and the own meetings
                                val auxList = invitedMeetingList.meetings + response.meetings

                                // CORRECCION DE LA QUITADA DE DUPLICADOS
                                // Create a set to store unique IDs and a list to store unique elements
                                val uniqueIds = HashSet<Any?>()
                                val uniqueElements: MutableList<DBScheduledMeeting> = ArrayList()

                                // Iterate through the auxiliary list and add unique elements to the new list
                                for (element in auxList) {
                                    // Add the ID to the set, check if it's not already present
                                    if (uniqueIds.add(element.id)) {
                                        // If the ID added successfully (not a duplicate), add the element to the unique list
                                        uniqueElements.add(element)
                                    }
                                }

                                // The merged list is written back into the own-meetings response,
                                // so the object sent keeps that response's other fields.
                                response.meetings.clear()
                                response.meetings.addAll(uniqueElements)

                                // Sorts by date in ascending order; sortBy is stable, so meetings
                                // with the same date keep their merged order.
                                if (response.meetings.size > 1) {
                                    response.meetings.sortBy {
                                        it.date
                                    }
                                }

                                view.uiSetScheduledMeetings(response)
                            }
                        })
                    }
                })
            } else {

                val password: String = logic!!.getAesPassword()?: ""

                Log.d("#Rooms","datos pal rooms: " + email)

                // If either the email or the AES password is empty, nothing is requested and the
                // view receives no meetings callback.
                if (email.isNotEmpty() && password.isNotEmpty()) {
                    logic!!.veetingLogin(
                        email, password,
                        object : Callback<Pair<String?, String>> {
                            override fun done(pair: Pair<String?, String>) {
                                // An empty first value means the login succeeded and second holds
                                // the token; the recursive call then takes the token branch.
                                if (pair.first!!.isEmpty()) {
                                    roomsToken = pair.second!!
                                    actionRefreshScheduledMeetings()
                                } else {
                                    // When login fails, only invited meetings are shown; an empty
                                    // result is replaced by a fresh response carrying the "ERROR
                                    // IN HOME" message.
                                    logic!!.meetingInvitedList(email,object : Callback<ListMeetingsResponse> {
                                            override fun done(response: ListMeetingsResponse) {
                                                if (response.meetings.isEmpty()) {
                                                    val response = ListMeetingsResponse()
                                                    response.errorMessage = "ERROR IN HOME"
                                                    view.uiSetScheduledMeetings(response)
                                                } else {
                                                    view.uiSetScheduledMeetings(response)
                                                }
                                            }
                                        })
                                }
                            }
                        })
                }
            }
        }

        fun actionSetUserInfo() {
            // Without a session the method returns early and the view receives no callback.
            val user: UserModel = logic!!.session ?: return
            view.uiSetUserInfo(user)
        }

        fun actionSetUserBalance() {
            if (logic!!.session != null) {
                logic!!.getItyBalance(view.mvpContext(), object : Callback<BeanBalance?> {
                    override fun done(balance: BeanBalance?) {
                        // The balance is saved and shown only when resultado is "1"; any other
                        // result leaves the displayed balance unchanged.
                        if (balance!!.resultado == "1") {
                            logic!!.saveUserBalance(balance.balance)
                            view.uiSetUserBalance(balance.balance)
                        }
                    }
                })
            } else {
                // Without a session, this fixed zero string is shown.
                view.uiSetUserBalance("0.0000")
            }
        }

        fun actionLogout() {
            // Loading logout
            view.loadingLogout(true)
            logic!!.logout(view.mvpContext(), true, object : Callback<String?> {
                override fun done(errorMessage: String?) {
                    // Stop loading logout
                    view.loadingLogout(false)
                    // Process response
                    if (errorMessage!!.isNotEmpty()) {
                        view.errorServer(errorMessage)
                    } else {
                        view.serviceStopHereIAm()
                        view.navigateLogin()
                    }
                }
            })
        }

        fun getNotificationId(id: String): Int {
            return logic!!.getNotificationIdThreadsItem(id)
        }

        // ---------------------------------------------------------------------------------------- //
        // Utils
        // ---------------------------------------------------------------------------------------- //

        val isSessionAvailable: Boolean
            get() = logic!!.session != null

        /**
         * Replaces or inserts a single conversation from local storage, then re-sorts the list
         * using ThreadsItem's natural ordering and sends it through the update-specific callback.
         */
        fun processUpdatedItem(itemId: String) {
            // Validar datos
            if (itemId.isEmpty()) {
                return
            }

            // Obtener mensaje de base de datos local
            val threadsItem = logic!!.getThreadsItem(itemId)
            // An id that logic can't find leaves the list untouched, including any stale entry for
            // that id.
            if (threadsItem != null) {
                // Quitar mensaje anterior si existe, luego mostrarlo
                for (i in threadsItems.indices) {
                    if (threadsItems[i].id == itemId) {
                        threadsItems.removeAt(i)
                        break
                    }
                }
                threadsItems.add(threadsItem)
                threadsItems.sort()
                view.usSetThreadsItemsFromUpdateItem(threadsItems)
            }
        }

        /**
         * Changes only the local list, with no call to logic; the view is updated only when a
         * matching id was removed.
         */
        fun processRemoveItem(itemId: String) {
            // Validar datos
            if (itemId.isEmpty()) {
                return
            }

            // Quitar mensaje anterior si existe, luego mostrarlo
            for (i in threadsItems.indices) {
                if (threadsItems[i].id == itemId) {
                    threadsItems.removeAt(i)
                    view.uiSetThreadsItems(threadsItems)
                    break
                }
            }
        }

        fun actualThemeApp() {
            // Records the current night-mode setting so recreateApp can later detect a change.
            actualTheme = logic!!.settingNightMode
        }

        fun recreateApp(): Boolean {
            // Returns true when the setting differs from the last snapshot, or from the starting
            // value of 3 if no snapshot was taken.
            return logic!!.settingNightMode != actualTheme
        }
    }
}
