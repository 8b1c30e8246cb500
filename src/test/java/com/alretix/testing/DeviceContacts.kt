/*
 * Fakes the Android contacts provider in memory for tests, answering queries with only the columns
 * the caller projects. install registers this instance under ContactsContract.AUTHORITY with
 * Robolectric's content resolver; people added later still show up in later queries. Paths ending
 * in /phones give one row per phone number, and other paths give one row per person. Inserts,
 * updates and deletes change nothing.
 */
package com.alretix.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.shadows.ShadowContentResolver

/** The phone's address book: contacts, their phone rows and raw rows, as the contacts provider answers them. */
class DeviceContacts : ContentProvider() {
    class Person(val id: Long, val name: String, val phones: List<String>) {
        /**
         * The lookup key comes from the id: for example, id 2 gives lookup2.
         */
        val lookup = "lookup$id"
    }

    val people = ArrayList<Person>()

    fun add(name: String, vararg phones: String) {
        // Ids start at 1 and follow the order of adding, so the third person added gets id 3.
        people.add(Person(people.size + 1L, name, phones.toList()))
    }

    /** Puts this address book in the phone, as its contacts provider. */
    fun install() = apply { ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, this) }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(projection)
        val arg = args?.firstOrNull()
        for (p in people) {
            // Only the start of the selection is checked against the first selection argument; any
            // other selection matches everyone.
            val matches = when {
                selection == null -> true
                selection.startsWith("has_phone_number") -> p.phones.isNotEmpty()
                selection.startsWith("lookup") -> p.lookup == arg
                selection.startsWith("contact_id") -> p.id.toString() == arg
                else -> true
            }
            if (!matches) continue
            // On /phones each number becomes its own row with the number in data1; otherwise one
            // row with data1 set to null.
            val rows = if (uri.path!!.endsWith("/phones")) p.phones else listOf(null)
            // The projection must not be null here, and any column not listed below reads as null.
            for (number in rows) cursor.addRow(projection!!.map { column ->
                when (column) {
                    "_id", "contact_id" -> p.id
                    "display_name" -> p.name
                    "lookup" -> p.lookup
                    "data1" -> number
                    "version" -> 1
                    "dirty", "photo_id" -> 0
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
