/*
 * Realm-stored object holding a single notification counter that starts at zero, plus a constant
 * naming its field.
 */
package com.alretix.core.model

import io.realm.RealmObject

open class DBCounter : RealmObject() {

    var notificationCounter: Int = 0

    companion object {
        const val FIELD_NOTIFICATION_COUNTER = "notificationCounter"
    }
}
