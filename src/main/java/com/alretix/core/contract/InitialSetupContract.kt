package com.alretix.core.contract

import android.Manifest
import android.content.Context
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ContactModel
import com.alretix.core.model.UserModel
import com.alretix.core.utility.Callback
import com.alretix.util.PermissionUtil

/**
 * Groups the first-run setup View with its Presenter, which handles permissions and contact sync.
 */
class InitialSetupContract {

    interface View {
        fun mvpContext(): Context
        fun isContactPermissionMarked(): Boolean

        fun mvpRequestPermissions(permissionsToRequest: Array<String?>, requestCode: Int)
        fun loadingSyncContacts(wantVisible: Boolean)
        fun showSkipSync()

        fun mvpStartUpdateIdDeviceService()
        fun mvpGoToMain()
    }

    class Presenter(private val view: View) {
        companion object {
            const val REQUEST_PERMISSION_CONTACTS = 101
        }

        private val logic: LogicAlreTix

        // ---------------------------------------------------------------------------------------- //
        // Lifecycle
        // ---------------------------------------------------------------------------------------- //

        init {
            logic = Logic.get(view.mvpContext())
        }

        /**
         * Storage, audio and camera are always checked. Contacts are checked only when the user
         * ticked that option, and all missing permissions are requested under one code.
         */
        fun checkPermissions() {
            // Módulo de permisos del dispositivo.
            val checker: PermissionUtil.Checker = PermissionUtil.Checker(view.mvpContext())
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .addPermission(Manifest.permission.RECORD_AUDIO)
                .addPermission(Manifest.permission.CAMERA)
            if (view.isContactPermissionMarked()) {
                checker.addPermission(Manifest.permission.READ_CONTACTS)
            }

            if (checker.isPermissionsGranted) {
                // Procedemos a iniciar la sincronización de los contactos.
                processSyncContacts()
            } else {
                // Verificar permisos requeridos para usar la aplicación.
                view.mvpRequestPermissions(
                    checker.permissionsToRequest,
                    REQUEST_PERMISSION_CONTACTS
                )
            }
        }

        /**
         * A denial calls checkPermissions again, so the request repeats until every permission is
         * granted.
         */
        fun processOnRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode == REQUEST_PERMISSION_CONTACTS) {
                if (PermissionUtil.isPermissionsGranted(grantResults)) {
                    // Procedemos a iniciar la sincronización de los contactos.
                    processSyncContacts()
                } else {
                    checkPermissions()
                }
            }
        }

        private fun processSyncContacts() {
            // Validar si se marcó la opción de acceder y sincronizar los contactos.
            if (view.isContactPermissionMarked()) {
                // Cargar el proceso de sincronización.
                view.loadingSyncContacts(true)
                // Cargar los contactos del dispositivo y sincronizarlos con el servidor.
                val user: UserModel = logic.session!!
                // Reading contacts and writing them to the database happen off the calling thread.
                // When the device has no contacts, the view is then called from this thread.
                Thread {
                    // Recuperar contactos del dispositivo.
                    val manager: ContactManager = ContactManager(view.mvpContext())
                    val deviceContacts: ArrayList<ContactModel> =
                        manager.readContactsFromDevice(user.prefix)
                    // Saves contacts in local database.
                    logic.createOrUpdateContacts(deviceContacts)
                    // Sincronizar contactos de agenda con servidor.
                    syncContactsServer(deviceContacts)
                }.start()
            } else {
                // Sync is skipped and the flow goes straight to the main screen.
                syncContactsServer(emptyList())
            }
        }

        // ---------------------------------------------------------------------------------------- //
        // Server
        // ---------------------------------------------------------------------------------------- //

        private fun syncContactsServer(deviceContacts: List<ContactModel>) {
            // An empty contact list skips the server call entirely.
            if (deviceContacts.isNotEmpty()) {
                logic.syncContacts(deviceContacts, object : Callback<String?> {
                    override fun done(errorMessage: String?) {
                        view.loadingSyncContacts(false)

                        // The callback must deliver a non-null message. Empty means success; on
                        // error the user is offered to skip sync instead of being navigated.
                        if (errorMessage!!.isEmpty()) {
                            // Si la llamada se da OK, iniciando el ciclo del servicio
                            view.mvpStartUpdateIdDeviceService()
                            view.mvpGoToMain()
                        } else {
                            view.showSkipSync()
                        }
                    }
                })
            } else {
                // Si no hay contactos, iniciando el ciclo del servicio
                view.mvpStartUpdateIdDeviceService()
                view.mvpGoToMain()
            }
        }
    }
}
