/*
 * Keeps a local Realm copy of the device's phone contacts and matches it against the server.
 * Device contacts are read through ContentResolver queries and turned into ContactModel objects
 * with prefixed phone numbers by buildContactModel, then saved with createOrUpdateContacts;
 * getContactsToBeUpdate compares stored versions with raw contact versions to find edited ones.
 * synchronizingContactsOnServer posts the phones to the REST service, and onRestResponse either
 * hands the body on (SYNC) or writes server names, photos and extensions back into Realm (EDIT).
 * Results reach the caller through the Operation callbacks, and addUser must run before any server
 * call because the request needs the user's id and session key.
 */
package com.alretix.core.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.ExtensionModel;
import com.alretix.core.model.AlreTixPhoneModel;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.conexion.restfull.RestAdapter;
import com.alretix.core.model.conexion.restfull.ThreadsService;
import com.alretix.core.presenter.Operation;
import com.alretix.gui.R;
import com.alretix.util.AppUtil;
import com.alretix.util.Strings;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactManager extends BaseDataManager {
    private final Uri CONTACT_URI = ContactsContract.Contacts.CONTENT_URI;
    private final Uri RAW_URI = ContactsContract.RawContacts.CONTENT_URI;
    private final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    private final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    private final String ID = ContactsContract.Contacts._ID;
    private final String NAME = ContactsContract.Contacts.DISPLAY_NAME;
    private final String LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
    private final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

    private final String VERSION = ContactsContract.RawContacts.VERSION;
    private final String DIRTY = ContactsContract.RawContacts.DIRTY;
    private final String RAW_ID = ContactsContract.RawContacts.CONTACT_ID;
    private final String RAW_NAME = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY;

    private final String PHOTO_ID = ContactsContract.Contacts.PHOTO_ID;
    private final String PHOTO_URI = ContactsContract.Contacts.PHOTO_URI;
    private final String THUMBNAIL = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;

    /**
     * buildContactModel reads these columns by index 0 to 5, so adding or reordering entries here
     * must change the reads there as well.
     */
    final String[] PROJECTION_CONTACT = new String[]{ID, NAME, LOOKUP_KEY, PHOTO_ID, PHOTO_URI, THUMBNAIL};
    private final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private final String CONTACT_LOOKUP_KEY = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
    private boolean isLogEnabled = AppUtil.isNetworkLogEnabled();

    /**
     * Obtained from the shared RestAdapter in createApi and cleared in destroyApi;
     * synchronizingContactsOnServer creates it again when it is null.
     */
    private ThreadsService threadRestApi;
    /**
     * Only the two-argument constructor sets this, so the methods that report through it
     * (createOrUpdateContacts, updateSynchronizedContacts, the REST handlers) need an instance
     * built with that constructor.
     */
    private Operation operation;
    /**
     * Set by addUser; sessionKey and synchronizingContactsOnServer read its fields.
     */
    private UserModel user;

    public ContactManager(Context context) {
        super();
        this.context = context;
    }

    public ContactManager(Operation operation, Context context) {
        super();
        this.operation = operation;
        this.context = context;
    }

    private void logDebug(String message) {
        if (isLogEnabled) {
            Log.d("#Contact", message);
        }
    }

    @Override
    protected String sessionKey() {
        return user.sessionKey;
    }

    @Override
    public void createApi() {
        threadRestApi = RestAdapter.getInstance().getThreadsService();
    }

    @Override
    public void destroyApi() {
        threadRestApi = null;
    }

    public void addUser(UserModel userModel) {
        this.user = userModel;
    }

    /**
     * Among stored contacts sharing this lookup key, returns the first by localName ascending, or
     * null when none match; the result is a live Realm object and the default instance is not
     * closed here.
     */
    public ContactModel getContactAndreeByLookUpKey(String lookupkey) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(ContactModel.class)
                .equalTo("lookUpKey", lookupkey)
                .sort("localName", Sort.ASCENDING)
                .findFirst();
    }

    /**
     * Copies the sorted results into a plain ArrayList; the isLoaded check leaves the list empty
     * if the results are not loaded.
     */
    public ArrayList<ContactModel> readContacts() {
        ArrayList<ContactModel> contacts = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<ContactModel> contactModels = realm.where(ContactModel.class).sort("localName", Sort.ASCENDING).findAll();
        if (contactModels.isLoaded())
            contacts.addAll(contactModels);

        return contacts;
    }

    /**
     * Same as readContacts, limited to contacts flagged as alreTix by updateSynchronizedContacts.
     */
    public ArrayList<ContactModel> readAlreTixContacts() {
        ArrayList<ContactModel> contacts = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<ContactModel> contactModels = realm.where(ContactModel.class).equalTo("isAlreTix", true)
                .sort("localName", Sort.ASCENDING)
                .findAll();
        if (contactModels.isLoaded())
            contacts.addAll(contactModels);

        return contacts;
    }

    /**
     * Same as readContacts, limited to contacts not flagged as alreTix.
     */
    public ArrayList<ContactModel> readNotAlretixContacts() {
        ArrayList<ContactModel> contacts = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<ContactModel> contactModels = realm.where(ContactModel.class).equalTo("isAlreTix", false)
                .sort("localName", Sort.ASCENDING)
                .findAll();
        if (contactModels.isLoaded())
            contacts.addAll(contactModels);

        return contacts;
    }

    /**
     * For each stored contact, reads its raw contacts by contact id, and for every raw row whose
     * version differs from the stored one rebuilds the contact from the device through its lookup
     * key; each such row adds its own rebuilt model. Only rebuilt contacts with at least one phone
     * are returned. Example: stored version 3 and a raw row with version 4 give one rebuilt
     * contact, while a row with version 3 gives nothing.
     */
    public ArrayList<ContactModel> getContactsToBeUpdate(String prefix, List<ContactModel> oldContacts) {
        ArrayList<ContactModel> contactsToBeUpdate = new ArrayList<>();

        if (oldContacts == null || oldContacts.size() == 0)
            return contactsToBeUpdate;

        ContactModel contact;
        for (int i = 0; i < oldContacts.size(); i++) {
            contact = oldContacts.get(i);

            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{RAW_NAME, VERSION, DIRTY, RAW_ID};
            String where = RAW_ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(contact.getContactId())};
            String sortOrder = ContactsContract.RawContacts.ACCOUNT_NAME + " DESC";

            Cursor raw = cr.query(RAW_URI, projection, where, selectionArgs, sortOrder);
            // A null cursor ends the whole scan and returns what was collected so far, not only
            // this contact.
            if (raw == null) {
                return contactsToBeUpdate;
            }

            while (raw.moveToNext()) {
                int rawVersionDB = raw.getInt(1);
                // Zero is what findContactVersion returns when no raw row was found, and such
                // contacts are never compared.
                if (contact.getVersion() == 0) {
                    continue;
                }

                if (contact.getVersion() != rawVersionDB){
                    String whereName = LOOKUP_KEY + "=?";
                    String[] whereArgs = new String[]{contact.getLookUpKey()};

                    // The rebuilt model gets a fresh version from findContactVersion, so saving it
                    // brings the stored version in line with the device.
                    Cursor query = cr.query(CONTACT_URI, PROJECTION_CONTACT, whereName, whereArgs, null);

                    if (query != null && query.moveToFirst()) {
                        ContactModel contactModel = buildContactModel(prefix, cr, query);
                        if (contactModel.getPhones().size() > 0)
                            contactsToBeUpdate.add(contactModel);
                    }

                    if (query != null)
                        query.close();
                }
            }
            raw.close();
        }
        return contactsToBeUpdate;
    }

    /**
     * Queries only contacts whose HAS_PHONE_NUMBER is not "0", sorted by display name descending,
     * and keeps those that end with at least one phone after fetchContactPhones drops blank
     * numbers. Returns an empty list when the cursor is null or has no rows; nothing is saved
     * here, createOrUpdateContacts does that.
     */
    public ArrayList<ContactModel> readContactsFromDevice(String prefix) {
        ArrayList<ContactModel> contacts = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        String where = HAS_PHONE_NUMBER + "<>?";
        String[] selectionArgs = new String[]{"0"};
        String sortOrder = NAME + " DESC";
        Cursor contentContact = contentResolver.query(CONTACT_URI, PROJECTION_CONTACT, where, selectionArgs, sortOrder);
        if (contentContact == null)
            return contacts;

        int contactCount = contentContact.getCount();
        logDebug("readContactsFromDevice size: " + contactCount);

        if (contactCount > 0) {
            // Presized to the row count, which is an upper bound since contacts without phones are
            // dropped.
            contacts = new ArrayList<>(contactCount);
            while (contentContact.moveToNext()) {
                ContactModel contact = buildContactModel(prefix, contentResolver, contentContact);
                if (contact.getPhones().size() > 0) {
                    contacts.add(contact);
                }
            }
        }

        contentContact.close();
        return contacts;
    }

    /**
     * order 0=ID, 1=NAME, 2=LOOK_UP_KEY, 3=PHOTO_ID, 4=PHOTO_URI, 5=THUMBNAIL_URL
     *
     * @param contentResolver ContentResolve
     * @param cursor          Cursor
     * @return ContactModel
     */
    private ContactModel buildContactModel(String prefix,
                                           ContentResolver contentResolver,
                                           Cursor cursor) {
        // Reads only the cursor's current row; the caller positions the cursor and closes it.
        ContactModel contact = new ContactModel();
        contact.setContactId(cursor.getInt(0));
        contact.setLocalName(cursor.getString(1));
        contact.setLookUpKey(cursor.getString(2));
        // The highest raw contact version, later compared in getContactsToBeUpdate to detect edits
        // on the device.
        contact.setVersion(findContactVersion(contentResolver, contact.getContactId()));
        // Device-built contacts start as new, unsynchronized and not alreTix, with empty server
        // name and photo. updateSynchronizedContacts fills these in from the server.
        contact.setItyName("");
        contact.setItyPhoto("");
        contact.setAlreTix(false);
        contact.setSynchronized(false);
        contact.setNew(true);

        logDebug("Contact _id = " + contact.getContactId());
        logDebug("Contact name = " + contact.getLocalName());
        logDebug("---------------");

        // Column 3 is PHOTO_ID; a nonzero value means a photo exists, so the thumbnail and the
        // full-size image are each read through a separate stream, and either may end up null.
        if (cursor.getInt(3) != 0) {
            logDebug("entro al PHOTO_ID");
            contact.setLocalThumbnail(getPhotoInBytes(contentResolver, contact.getLookUpKey(), false));
            contact.setLocalPhoto(getPhotoInBytes(contentResolver, contact.getLookUpKey(), true));
        }

        ArrayList<AlreTixPhoneModel> itaPhones = fetchContactPhones(prefix, contentResolver, contact);
        if (itaPhones.size() != 0) {
            contact.addAllPhones(itaPhones);
        }

        return contact;
    }

    /**
     * Returns the largest VERSION among the raw contacts with this contact id, or 0 when the query
     * returns null or no rows. Example: raw rows with versions 4 and 9 give 9.
     */
    private int findContactVersion(ContentResolver contentResolver, long contactId) {
        Cursor cursor = null;
        ArrayList<Integer> versions = new ArrayList<>();
        int currentVersion = 0;

        String whereName = RAW_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(contactId)};
        String sortOrder = null;

        cursor = contentResolver.query(
                RAW_URI,
                new String[]{RAW_NAME, VERSION, DIRTY, RAW_ID},
                whereName,
                whereArgs,
                sortOrder);

        if (cursor == null) {
            return currentVersion;
        }

        while (cursor.moveToNext()) {
            currentVersion = cursor.getInt(1);
            versions.add(currentVersion);
            logDebug("NAME = " + cursor.getString(0));
            logDebug("VERSION = " + cursor.getInt(1));
            logDebug("DIRTY = " + cursor.getInt(2));
            logDebug("_ID = " + cursor.getLong(3));
        }

        cursor.close();
        if (versions.size() > 0)
            return Collections.max(versions);

        return currentVersion;
    }

    /**
     * highRes selects the full-size display photo, false the thumbnail; any IOException while
     * opening or reading the stream yields null.
     */
    private byte[] getPhotoInBytes(ContentResolver contentResolver, String lookUpKey, boolean highRes) {
        byte[] contactPhoto = null;
        try {
            Uri contactLookupUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendPath(lookUpKey).build();
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver,
                    contactLookupUri,
                    highRes); //true = hi res, false = thumbnail

            contactPhoto = AppUtil.inputStreamToByteArray(inputStream);
        } catch (IOException e) {
            logDebug("findPhotoContact error: " + e);
            return null;
        }
        return contactPhoto;
    }

    /**
     * Collects every number stored under the contact's lookup key, formatted by
     * Strings.normalizePhone and then getFormattedPhoneWithPrefix; blank numbers are skipped, and
     * numbers that format to the same string are kept once, the first one winning.
     */
    private ArrayList<AlreTixPhoneModel> fetchContactPhones(String prefix,
                                                             ContentResolver contentResolver,
                                                             ContactModel localContact) {

        ArrayList<AlreTixPhoneModel> phones = new ArrayList<>();
        String[] phoneProjection = new String[]{NUMBER};
        String phoneSelection = CONTACT_LOOKUP_KEY + "=?";
        String[] phoneSelectionArgs = new String[]{localContact.getLookUpKey()};
        Cursor phoneCursor = contentResolver.query(
                PHONE_CONTENT_URI,
                phoneProjection,
                phoneSelection,
                phoneSelectionArgs,
                null);

        if (phoneCursor == null) {
            return phones;
        }

        while (phoneCursor.moveToNext()) {
            String phone = phoneCursor.getString(0); //order declared in projection

            if (phone == null || phone.trim().isEmpty())
                continue;

            // skip numbers already collected for this contact
            boolean existPhoneAtList = false;
            // Compares the formatted form of the new number with the already formatted numbers in
            // the list, so the check matches on the stored format.
            for (int i = 0; i < phones.size(); i++) {

                String phoneOne = getFormattedPhoneWithPrefix(prefix, Strings.normalizePhone(phone));
                String phoneTwo = phones.get(i).getNumber();
                if (phoneOne.equals(phoneTwo)) {
                    existPhoneAtList = true;
                    break;
                }
            }

            if (!existPhoneAtList) {

                AlreTixPhoneModel itaPhone = new AlreTixPhoneModel();
                // The international flag comes from the raw number before normalization: true when
                // it contains a plus sign anywhere.
                itaPhone.setInternationalFormat(phone.contains("+"));
                itaPhone.setNumber(getFormattedPhoneWithPrefix(prefix, Strings.normalizePhone(phone)));
                phones.add(itaPhone);
            }
        }

        phoneCursor.close();
        return phones;
    }

    /**
     * A plus sign marks a number that already carries its country code, so every plus is removed
     * and no prefix is added; otherwise the prefix goes in front. Example with prefix "34":
     * "+34600111222" gives "34600111222", and "600111222" gives "34600111222".
     */
    private String getFormattedPhoneWithPrefix(String prefix, String phone) {
        return phone.startsWith("+") ? phone.replace("+", "") : prefix + phone;
    }


    /**
     * Writes all contacts in one transaction with copyToRealmOrUpdate, which inserts or overwrites
     * by the model's primary key. On success onDone receives the list; on any exception the
     * transaction is rolled back and onDone is not posted. onComplete is posted in both cases, and
     * since both go to the same main-thread Handler, onDone runs before it.
     */
    public void createOrUpdateContacts(ArrayList<ContactModel> contacts) {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();
            for (int c = 0; c < contacts.size(); c++) {
                realm.copyToRealmOrUpdate(contacts.get(c));
            }
            logDebug("total contacts saved : " + contacts.size());
            realm.commitTransaction();

            runMainUi.post(() -> operation.onDone(contacts));
        } catch (Exception e) {
            realm.cancelTransaction();
        } finally {
            realm.close();
            runMainUi.post(operation::onComplete);
        }
    }

    /**
     * Reads the "data" array of server entries (phone, _id, is_sync, prefix, photo, name,
     * extension). For each entry, every stored contact whose phones contain that number is updated
     * in its own transaction: server fields copied, a new extension attached to the matching
     * phone, the contact marked alreTix, and the linked chat user and type-1 chat renamed to the
     * local name. Returns how many contacts were updated; a non-array "data" gives 0.
     */
    public int updateSynchronizedContacts(JsonObject restResponse) {
        Realm realm = Realm.getDefaultInstance();
        int total = 0;

        JsonElement data = restResponse.get("data");
        JsonArray contactList = data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
        String phone;

        for (JsonElement contactJson : contactList) {
            // An exception, such as a missing field, rolls back the open transaction and skips the
            // rest of that entry, while contacts already committed stay updated.
            try {
                phone = contactJson.getAsJsonObject().get("phone").getAsString();
                // contains is a substring match, so a stored number that includes the server
                // number inside a longer string also matches.
                RealmResults<ContactModel> contactsFound = realm.where(ContactModel.class).contains("phones.number", phone).findAll();

                for (ContactModel contact : contactsFound) {
                    realm.beginTransaction();

                    // contact & phones
                    contact.setItyId(contactJson.getAsJsonObject().get("_id").getAsString());
                    contact.setSynchronized(contactJson.getAsJsonObject().get("is_sync").getAsBoolean());
                    contact.setPrefix(contactJson.getAsJsonObject().get("prefix").getAsString());
                    contact.setItyPhoto(contactJson.getAsJsonObject().get("photo").getAsString());
                    contact.setItyName(contactJson.getAsJsonObject().get("name").getAsString());

                    // extension
                    ExtensionModel extension = realm.createObject(ExtensionModel.class);
                    extension.setExtension(contactJson.getAsJsonObject().get("extension").getAsString());

                    AlreTixPhoneModel phoneByNumber = contact.getPhoneByNumber(phone);
                    if (phoneByNumber != null)
                        phoneByNumber.addExtension(extension);

                    // chat user
                    contact.setAlreTix(true);
                    ChatUserModel chatUser = realm.where(ChatUserModel.class).equalTo("id", contact.getItyId()).findFirst();
                    if (chatUser != null)
                        chatUser.setName(contact.getLocalName());

                    // chat of type 1 with this participant
                    ChatModel chatModel = realm.where(ChatModel.class).equalTo("type", 1).equalTo("participants.id", contact.getItyId()).findFirst();
                    if (chatModel != null)
                        chatModel.setName(contact.getLocalName());

                    total++;
                    logDebug("total contacts synchronized updated: " + total);

                    realm.commitTransaction();
                }

            } catch (Exception e) {
                if (realm.isInTransaction())
                    realm.cancelTransaction();
            }
        }

        // onComplete is posted on the main thread after the Realm is closed, even when no entry
        // was processed.
        if (!realm.isClosed())
            realm.close();

        runMainUi.post(operation::onComplete);

        return total;
    }

    /**
     * For each given contact, opens a Realm, finds the stored contact by lookup key and copies
     * every field onto it, then renames chat users whose extension matches any of the contact's
     * phone extensions. Returns false for null or empty input, or at the first contact that fails,
     * such as one with no stored match; contacts before it remain committed.
     */
    public Boolean updateContacts(List<ContactModel> oldOnes) {
        if (oldOnes == null || oldOnes.size() == 0) {
            return false;
        }

        Realm realm;
        for (ContactModel contact : oldOnes) {
            realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();
                ContactModel contactDB = realm.where(ContactModel.class).equalTo("lookUpKey", contact.getLookUpKey()).findFirst();
                contactDB.setContactId(contact.getContactId());
                contactDB.setLocalName(contact.getLocalName());
                contactDB.setLocalPhoto(contact.getLocalPhoto());
                contactDB.setLocalThumbnail(contact.getLocalThumbnail());
                contactDB.setVersion(contact.getVersion());
                contactDB.addAllPhones(contact.getPhones());
                contactDB.setItyName(contact.getItyName());
                contactDB.setItyPhoto(contact.getItyPhoto());
                contactDB.setAlreTix(contact.isAlreTix());
                contactDB.setPrefix(contact.getPrefix());
                contactDB.setSynchronized(contact.isSynchronized());
                contactDB.setNew(contact.isNew());

                //update associated data
                for (AlreTixPhoneModel phone : contact.getPhones()) {
                    for (ExtensionModel extension : phone.getExtensions()) {
                        ChatUserModel chatUser = realm.where(ChatUserModel.class).equalTo("extension", extension.getExtension()).findFirst();
                        if (chatUser != null) {
                            chatUser.setName(contact.getLocalName());
                        }
                    }
                }


                realm.commitTransaction();

            } catch (Exception e) {
                realm.cancelTransaction();
                return false;
            } finally {
                realm.close();
            }
        }

        return true;
    }

    /**
     * Sends the phones of the given contacts to the server.
     */
    public void synchronizingContactsOnServer(ArrayList<ContactModel> list, @Type final int requestType) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_id", user.userId);
        jsonObject.add("query", convertPhonesToJsonArray(list));

        if (threadRestApi == null)
            createApi();
        //Send to the server
        Call<JsonObject> serverResponse = threadRestApi.syncContacts(getRestBody(jsonObject));
        serverResponse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                logDebug("total contacts synchronized : " + response.body());
                onRestResponse(response, requestType);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onRestFailure(t);
            }
        });
    }

    /**
     * Flattens the phones of all contacts into one array of strings cleaned by
     * Strings.clearPhoneWrongCharacters; contacts without phones add nothing.
     */
    private JsonArray convertPhonesToJsonArray(ArrayList<ContactModel> list) {
        JsonArray array = new JsonArray();

        ContactModel contact;
        for (int i = 0; i < list.size(); i++) {
            contact = list.get(i);
            for (AlreTixPhoneModel phone : contact.getPhones()) {
                String clearPhoneNunmber = Strings.clearPhoneWrongCharacters(phone.getNumber());
                array.add(clearPhoneNunmber);
            }

            logDebug("input: synchronizingContactsOnServer " + array.toString());
        }
        return array;
    }

    private void handlerError(Response response) {
        operation.onError(response.message());
    }

    /**
     * SYNC hands the raw body to onDone; EDIT writes the body into Realm through
     * updateSynchronizedContacts and reports whether at least one contact changed, or reports the
     * server error string when the body is not a JsonObject. A request code other than these two
     * only reaches onComplete; an unsuccessful HTTP status goes to onError with the response
     * message. onComplete is called in every case.
     */
    @Override
    public void onRestResponse(Response response, int requestType) {
        if (response.isSuccessful()) {
            switch (requestType) {
                case SYNC:
                    operation.onDone(response.body());
                    break;
                case EDIT:
                    if (response.body() instanceof JsonObject) {
                        int updated = updateSynchronizedContacts((JsonObject) response.body());
                        operation.onDone(updated > 0);
                    } else
                        operation.onError(context.getString(R.string.error_server_no_respond));

                    break;
            }
        } else
            handlerError(response);

        operation.onComplete();
    }

    /**
     * A timeout maps to onTimeout, a refused connection to onConnectError, and anything else to
     * onError with the exception message; onComplete follows each of them.
     */
    @Override
    public void onRestFailure(Throwable t) {
        logDebug("onRestFailure " + t.getMessage());
        if (t instanceof SocketTimeoutException) {
            operation.onTimeout();
        } else if (t instanceof ConnectException) {
            operation.onConnectError();
        } else {
            operation.onError(t.getMessage());
        }
        operation.onComplete();
    }

    /**
     * Deletes every stored contact in one transaction and returns the result of
     * deleteAllFromRealm, or false when an exception rolled the transaction back.
     */
    public boolean deleteContacts() {
        Realm realm = Realm.getDefaultInstance();
        boolean result = false;

        try {
            realm.beginTransaction();
            result = realm.where(ContactModel.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
        return result;
    }

    /**
     * Like getContactAndreeByLookUpKey but without sorting, so which match comes first among
     * duplicates is not fixed; the Realm instance is not closed.
     */
    public ContactModel getContactByLookUpKey(String lookUpKey) {
        return Realm.getDefaultInstance()
                .where(ContactModel.class)
                .equalTo("lookUpKey", lookUpKey)
                .findFirst();
    }

    /**
     * Builds the contact from the device rather than from Realm; returns null when no row has this
     * lookup key or when the built contact has no usable phone.
     */
    public ContactModel findContactOnDeviceByLookUpKey(String prefix, String lookUpKey) {
        ContactModel contact;
        ContentResolver cr = context.getContentResolver();

        String whereLookup = LOOKUP_KEY + "=?";
        String[] whereLookupArgs = new String[]{lookUpKey};

        Cursor query = cr.query(CONTACT_URI, PROJECTION_CONTACT, whereLookup, whereLookupArgs, null);
        if (query != null && query.moveToFirst()) {
            contact = buildContactModel(prefix, cr, query);
        } else {
            contact = null;
        }

        if (query != null)
            query.close();

        return contact != null && contact.getPhones().size() > 0 ? contact : null;
    }

    /**
     * Searches the stored Realm contacts, not the device, with a substring match on phone numbers,
     * returning the first match or null.
     */
    public ContactModel findContactOnDeviceByPhoneNumber(String phoneNumber) {
        ContactModel contact;
        Realm realm = Realm.getDefaultInstance();
        contact = realm.where(ContactModel.class).contains("phones.number", phoneNumber).findFirst();
        if (realm.isClosed())
            realm.close();

        return contact;
    }

    /**
     * Returns the local name of the first stored contact whose ityId contains the given id, or ""
     * when none is found or the name is null; the name is read into a String before the Realm is
     * closed.
     */
    public String findContactNameDeviceByThreadsUserId(String threadsUserId) {
        Realm realm = Realm.getDefaultInstance();
        ContactModel contact = realm.where(ContactModel.class).contains("ityId", threadsUserId).findFirst();
        String name = "";

        if (contact != null)
            if (contact.getLocalName() != null)
                name = contact.getLocalName();

        realm.close();
        return name;
    }

}
