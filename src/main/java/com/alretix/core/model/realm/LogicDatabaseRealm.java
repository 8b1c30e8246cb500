/*
 * Stores and reads the app's local messaging data in the default Realm database: queued service
 * petitions, countries, phone contacts, chats, groups and broadcasts with their participants,
 * requesters, hashtags and messages, unsent temp messages, notification ids and mass channel
 * messages. Each method gets its own Realm instance, makes any writes inside a single transaction,
 * and closes the instance before returning, so data handed back is copied into new model objects
 * or beans first. Push handlers merge server payloads into ChatModel rows keyed by chatId and
 * create missing rows with the next id from the single DBCounter row. Thread-list readers turn
 * chats into ThreadsItem values that carry a last-message summary. The DBCounter row that
 * prepareNotificationIdsThreads creates is read with findFirst() and used without a null check by
 * each method that creates a chat.
 */
package com.alretix.core.model.realm;

import android.util.Log;

import com.alretix.core.model.ChannelMassiveMessageModel;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatString;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.DBCounter;
import com.alretix.core.model.DBCountry;
import com.alretix.core.model.DBPairAddDeleteUser;
import com.alretix.core.model.DBPetitionServiceModel;
import com.alretix.core.model.DBTempMessage;
import com.alretix.core.model.ExtensionModel;
import com.alretix.core.model.AlreTixPhoneModel;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.beans.BeanConversationBroadcast;
import com.alretix.core.model.beans.BeanConversationChat;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.core.model.beans.salidas.OutputSyncContactItem;
import com.alretix.core.model.beans.salidas.OutputUnreadedMessages;
import com.alretix.gui.entity.ThreadsItem;
import com.alretix.util.AppUtil;
import com.alretix.util.TimeUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no fields, so every call works only through the Realm instance it opens and closes itself,
 * and any number of instances behave the same.
 */
public class LogicDatabaseRealm implements LogicDatabase {

    /**
     * Factory returning a new object; with no state to share, callers may keep one instance or
     * make a new one per call.
     */
    public static LogicDatabaseRealm newInstance() {
        return new LogicDatabaseRealm();
    }

    /**
     * Inserts the given petition as a new Realm row inside one transaction; the local variable is
     * only an alias of the argument, so the row is built directly from the caller's object.
     */
    @Override
    public void addPetitionService(DBPetitionServiceModel petitionService) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        // Create new item representation
        DBPetitionServiceModel item = petitionService;
        // Add item
        realm.copyToRealm(item);
        // End
        realm.commitTransaction();
        // Closing after the commit releases this method's Realm reference; the caller keeps its
        // own unmanaged object, which the copy did not turn into a live row.
        realm.close();
    }

    /**
     * Petitions are identified by their date value; only the first row with that date is deleted,
     * so two petitions stored with the same date need two calls.
     */
    @Override
    public void deletePetitionService(long date) {
        Realm realm = Realm.getDefaultInstance();
        // The transaction starts before the lookup so that the find and the delete happen inside
        // one write; when nothing matches it is cancelled rather than committing an empty write.
        realm.beginTransaction();
        DBPetitionServiceModel item = realm.where(DBPetitionServiceModel.class)
                .equalTo("date", date)
                .findFirst();

        if (item != null) {
            item.deleteFromRealm();
            // End
            realm.commitTransaction();
        } else
            realm.cancelTransaction();
        realm.close();
    }

    /**
     * Builds a detached list: each stored petition goes through createCopy() while the Realm is
     * still open, because managed objects from a closed Realm can no longer be read.
     */
    @Override
    public List<DBPetitionServiceModel> getPetitions() {
        List<DBPetitionServiceModel> copies = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();

        RealmResults<DBPetitionServiceModel> items = realm.where(DBPetitionServiceModel.class).findAll();
        for (int i = 0; i < items.size(); i++) {
            DBPetitionServiceModel copy = items.get(i).createCopy();
            copies.add(copy);
        }

        // Closing here is only safe because the loop above has already copied every result out of
        // the live RealmResults.
        realm.close();
        return copies;
    }

    /**
     * Upserts countries in one transaction: each bean is matched on the primary "id" field using
     * its ID_Pais, created if absent, then all fields are overwritten. If the list holds two beans
     * with the same ID_Pais, the later one's values win.
     */
    @Override
    public void saveCountries(List<BeanCountry> list) {

        // REALM - Instance
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Test all countries
        for (int i = 0; i < list.size(); i++) {
            // Get one country
            BeanCountry b = list.get(i);
            // Realm query
            DBCountry rowPais = realm.where(DBCountry.class).equalTo("id", b.getID_Pais()).findFirst();
            // No existe fila para el pais asi que crearlo
            if (rowPais == null) {
                // The primary key is passed to createObject rather than set afterwards, as Realm
                // requires for a primary key field; the same ID_Pais is then also written to
                // idCountry, so both hold the same value for rows made here.
                rowPais = realm.createObject(DBCountry.class, b.getID_Pais());
            }
            // Update contry elements
            rowPais.realmSet$idPrefix(b.getID_Prefijo());
            rowPais.realmSet$idCountry(b.getID_Pais());
            rowPais.realmSet$descriptionEn(b.getDescripcionEN());
            rowPais.realmSet$descriptionEs(b.getDescripcionES());
            rowPais.realmSet$idGmt(b.getID_Gtm());
            rowPais.realmSet$mcc(b.getMCC());
        }
        // REALM - Ends
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns every stored country as a new BeanCountry, sorted by the description in the
     * requested language; a null language throws at the equals call.
     */
    @Override
    public List<BeanCountry> getCountries(String language) {

        BeanCountry bean;
        DBCountry item;
        // Order by the description in the requested language
        String fieldOrder = "descriptionEn";
        // The match is exact and case-sensitive: "es" sorts by descriptionEs, while "en", "ES" or
        // any other value falls back to descriptionEn.
        if (language.equals("es")) {
            fieldOrder = "descriptionEs";
        }
        // REALM - Instance
        final Realm realm = Realm.getDefaultInstance();
        List<BeanCountry> listCountry = new ArrayList<>();
        // REALM - Get all countries
        RealmResults<DBCountry> results = realm.where(DBCountry.class).sort(fieldOrder).findAll();
        // Get all countries from database. Verify list is not empty.
        if (results.size() > 0) {
            // Each row is copied field by field into a plain bean, so the list stays readable
            // after the Realm is closed below.
            for (int i = 0; i < results.size(); i++) {
                item = results.get(i);
                bean = new BeanCountry();
                bean.setID(item.realmGet$id());
                bean.setID_Prefijo(item.realmGet$idPrefix());
                bean.setID_Pais(item.realmGet$idCountry());
                bean.setDescripcionEN(item.realmGet$descriptionEn());
                bean.setDescripcionES(item.realmGet$descriptionEs());
                bean.setID_Gtm(item.realmGet$idGmt());
                bean.setMCC(item.realmGet$mcc());
                listCountry.add(bean);
            }
        }
        realm.close();
        return listCountry;
    }

    /**
     * Looks a country up by the primary "id" field, which saveCountries fills from ID_Pais, and
     * returns a fresh bean or null when no row matches.
     */
    @Override
    public BeanCountry getCountryById(String idCountry) {

        BeanCountry bean = null;
        DBCountry item = null;
        // REALM - Instance
        final Realm realm = Realm.getDefaultInstance();
        // Search country by idCountry
        RealmQuery<DBCountry> query = realm.where(DBCountry.class).equalTo("id", idCountry);
        // findFirst returns null for no match, which leaves bean null and becomes the method's
        // result.
        item = query.findFirst();
        // Country exist! Set fresh data to bean and return it.
        if (item != null) {
            bean = new BeanCountry();
            bean.setID(item.realmGet$id());
            bean.setID_Prefijo(item.realmGet$idPrefix());
            bean.setID_Pais(item.realmGet$idCountry());
            bean.setDescripcionEN(item.realmGet$descriptionEn());
            bean.setDescripcionES(item.realmGet$descriptionEs());
            bean.setID_Gtm(item.realmGet$idGmt());
            bean.setMCC(item.realmGet$mcc());
        }
        realm.close();
        return bean;
    }

    /**
     * Looks a country up by exact idPrefix; when several countries share a prefix, the first row
     * Realm returns is used. Returns null when none matches.
     */
    @Override
    public BeanCountry getCountryByPrefix(String prefixCountry) {


        BeanCountry bean = null;
        DBCountry item = null;
        // REALM - Instance
        final Realm realm = Realm.getDefaultInstance();
        // Search countries by prefix.
        RealmQuery<DBCountry> query = realm.where(DBCountry.class).equalTo("idPrefix", prefixCountry);
        item = query.findFirst();
        // Country exist! Set fresh data to bean and return it.
        if (item != null) {
            bean = new BeanCountry();
            bean.setID(item.realmGet$id());
            bean.setID_Prefijo(item.realmGet$idPrefix());
            bean.setID_Pais(item.realmGet$idCountry());
            bean.setDescripcionEN(item.realmGet$descriptionEn());
            bean.setDescripcionES(item.realmGet$descriptionEs());
            bean.setID_Gtm(item.realmGet$idGmt());
            bean.setMCC(item.realmGet$mcc());
        }
        realm.close();
        return bean;
    }

    /**
     * Finds a country by MCC without regard to case: the scan is done in memory over all rows,
     * upper-casing both sides, so "abc" matches a stored "ABC". The first match in result order is
     * returned, or null.
     */
    @Override
    public BeanCountry getCountryByMcc(String codMcc) {

        BeanCountry bean = null;
        DBCountry item;

        Realm realm = Realm.getDefaultInstance();

        RealmResults<DBCountry> results = realm.where(DBCountry.class).findAll();

        for (int i = 0; i < results.size(); i++) {
            item = results.get(i);
            // Both values are upper-cased on every row, so a null codMcc throws here as soon as
            // there is at least one country.
            if (item.realmGet$mcc().toUpperCase().equals(codMcc.toUpperCase())) {
                bean = new BeanCountry();
                bean.setID(item.realmGet$id());
                bean.setID_Prefijo(item.realmGet$idPrefix());
                bean.setID_Pais(item.realmGet$idCountry());
                bean.setDescripcionEN(item.realmGet$descriptionEn());
                bean.setDescripcionES(item.realmGet$descriptionEs());
                bean.setID_Gtm(item.realmGet$idGmt());
                bean.setMCC(item.realmGet$mcc());

                // Stops at the first match, so later rows with the same MCC are never returned.
                break;
            }
        }
        realm.close();
        return bean;
    }


    /**
     * Inserts or replaces each contact by primary key through copyToRealmOrUpdate, which Realm
     * only allows for classes with a primary key. An empty list skips the transaction entirely.
     */
    @Override
    public void createOrUpdateContacts(List<ContactModel> contacts) {
        Realm realm = Realm.getDefaultInstance();

        // The isEmpty call also means a null list throws before any transaction is opened.
        if (!contacts.isEmpty()) {
            realm.beginTransaction();
            for (int i = 0; i < contacts.size(); i++) {
                realm.copyToRealmOrUpdate(contacts.get(i));
            }
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Merges server sync results into local contacts in one transaction. Null or empty input
     * yields an empty commit, because the loop runs over a defensive copy.
     */
    @Override
    public void updateSyncContacts(List<OutputSyncContactItem> contacts) {
        // Copying into a new list lets the null and empty cases share the same loop, which then
        // simply runs zero times.
        List<OutputSyncContactItem> tempContacts = new ArrayList<>();
        // Verified if list coming from services is not empty.
        if (contacts != null && !contacts.isEmpty()) {
            tempContacts.addAll(contacts);
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < tempContacts.size(); i++) {

            OutputSyncContactItem contact = tempContacts.get(i);

            // contains on the linked "phones.number" field is a substring match, so a server phone
            // such as "123" also finds a contact with "91234"; the getPhoneByNumber check below
            // decides which of those contacts are updated.
            RealmResults<ContactModel> items = realm.where(ContactModel.class)
                    .contains("phones.number", contact.phone).findAll();

            for (int j = 0; j < items.size(); j++) {

                ContactModel item = items.get(j);

                AlreTixPhoneModel phoneLocal = item.getPhoneByNumber(contact.phone);
                // Contacts for which getPhoneByNumber returns null are found by the query but left
                // untouched.
                if (phoneLocal != null) {
                    item.setItyId(contact.id);
                    item.setSynchronized(contact.isSync);
                    item.setPrefix(contact.prefix);
                    item.setItyPhoto(contact.photo);
                    item.setItyName(contact.name);

                    // Create new extension model.
                    ExtensionModel extensionLocalModel = realm.createObject(ExtensionModel.class);
                    // Set only extension from contact.
                    extensionLocalModel.setExtension(contact.extension);

                    phoneLocal.addExtension(extensionLocalModel);
                    item.setAlreTix(true);

                    // Update chat user name with fresh data from phone Contacts and local name.
                    ChatUserModel chatUserModel =
                            realm.where(ChatUserModel.class).equalTo("id", item.getItyId()).findFirst();

                    if (chatUserModel != null) {
                        chatUserModel.setName(item.getLocalName());
                    }

                    // Update chat name with fresh data from phone Contacts and local name.
                    ChatModel chatModel = realm.where(ChatModel.class)
                            .equalTo("type", 1).equalTo("participants.id", item.getItyId())
                            .findFirst();

                    if (chatModel != null) {
                        chatModel.setName(item.getLocalName());
                    }
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }


    /**
     * True when any chat row matches both chatId and userId; the chat type is not checked, so a
     * one-to-one chat with that id also counts.
     */
    @Override
    public boolean isBroadcastSaved(String id, String userId) {
        boolean result;
        Realm realm = Realm.getDefaultInstance();
        // Both filters are needed: the same chatId saved for another userId gives false.
        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", id).equalTo("userId", userId).findFirst();
        // Set result value verifying chatModel object is not null
        result = chat != null;
        realm.close();
        return result;
    }

    /**
     * True only when a row matching chatId and userId exists and its status is 0; a missing row
     * gives false, as does any other status such as the 1 set by archiveChatBroadcast.
     */
    @Override
    public boolean isBroadcastStatusActive(String idChat, String userId) {
        boolean res = false;
        Realm realm = Realm.getDefaultInstance();
        ChatModel item = realm.where(ChatModel.class).equalTo("chatId", idChat).equalTo("userId", userId).findFirst();
        // Set result (res) verifying chat object has an active status
        if (item != null && item.getStatus() == 0) {
            res = true;
        }
        realm.close();
        return res;
    }


    // Archive the broadcast locally
    @Override
    public void archiveChatBroadcast(String chatId) {
        // Sets the chat's status to 1. The row is matched on chatId alone, unlike
        // isBroadcastSaved, and the lookup runs before the transaction opens.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Find chat by chatId
            final ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
            // Start our transaction
            realm.beginTransaction();
            // Set status to archived broadcast
            item.setStatus(1);
            // Finish our transaction
            realm.commitTransaction();
        } catch (Exception e) {

            // Any exception after beginTransaction, including the one thrown when no chat matched
            // and item is null, lands here and cancels the open transaction so the Realm is not
            // left mid-write.
            realm.cancelTransaction();
        } finally {
            // The finally block closes the Realm on both the success and the failure path.
            realm.close();
        }

    }

    // Delete the broadcast locally
    @Override
    public void deleteChatBroadcast(String chatId) {
        // Deletes the chat row found by chatId. Only the ChatModel object itself is removed, since
        // deleteFromRealm does not cascade to the messages, users or hashtags it links to.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Start our transaction
            realm.beginTransaction();
            // Find chat by its id
            final ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
            // Verify if chat is in local
            if (chat != null) {
                // Delete broadcast
                chat.deleteFromRealm();
                // Finish our transaction
                realm.commitTransaction();
            } else {
                // No matching chat means nothing to write, so the transaction is cancelled instead
                // of committed.
                realm.cancelTransaction();
            }
        } catch (Exception e) {

            // An exception during the delete cancels the still open transaction; the finally block
            // then closes the Realm.
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Reverses archiveChatBroadcast by setting status back to 0; it uses the same pattern of a
     * lookup before the transaction and cancel on any exception, including a missing chat.
     */
    @Override
    public void unarchiveChatBroadcast(String chatId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Find chat in local database
            final ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
            // Equivalent to start a transaction
            realm.beginTransaction();
            // Set chat status to active
            item.setStatus(0);
            // Finish our transaction
            realm.commitTransaction();
        } catch (Exception e) {

            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }


    // OPEN CHAT //
    @Override
    public BeanConversationChat getChatConversation(String userId, String chatId, boolean onlyHeader) {
        // Builds the conversation screen's data and marks the chat as read. The whole method runs
        // in a write transaction because it ends by resetting status and counter; if no chat
        // matches, an empty bean is returned and the transaction is cancelled.
        BeanConversationChat conversationChatModel = new BeanConversationChat();
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (item == null) {
            realm.cancelTransaction();
            realm.close();
            return conversationChatModel;
        }

        conversationChatModel.name = item.realmGet$name();
        conversationChatModel.type = item.realmGet$type();
        conversationChatModel.photo = item.realmGet$photo();
        // Medium and thumbnail photos fall back to the main photo when null, so the screen always
        // receives some URL when a main photo exists.
        conversationChatModel.mediumPhoto = (item.realmGet$mediumPhoto() != null) ? item.realmGet$mediumPhoto() : item.realmGet$photo();
        conversationChatModel.thumbnailPhoto = (item.realmGet$thumbnailPhoto() != null) ? item.realmGet$thumbnailPhoto() : item.realmGet$photo();
        conversationChatModel.notificationId = item.realmGet$notificationId();

        // With onlyHeader set, members and messages are skipped, but the status and counter reset
        // at the end still happens.
        if (!onlyHeader) {
            // Copy the other participants
            for (ChatUserModel u : item.realmGet$participants()) {
                // Participants other than userId are copied field by field into new objects so the
                // bean does not depend on the Realm after close; photo sizes fall back to photoUrl
                // the same way as the chat's photos.
                if (!u.getId().equals(userId)) {

                    ChatUserModel copy = new ChatUserModel();
                    copy.setId(u.getId());
                    copy.setExtension(u.getExtension());
                    copy.setName(u.getName());
                    copy.setPhotoUrl(u.getPhotoUrl());
                    copy.realmSet$mediumPhoto((u.realmGet$mediumPhoto() != null) ? u.realmGet$mediumPhoto() : u.getPhotoUrl());
                    copy.realmSet$thumbnailPhoto((u.realmGet$thumbnailPhoto() != null) ? u.realmGet$thumbnailPhoto() : u.getPhotoUrl());
                    copy.realmSet$prefix(u.realmGet$prefix());
                    copy.setPhoneNumber(u.getPhoneNumber());

                    conversationChatModel.members.add(copy);
                }
            }
            // Get message model
            if (item.getMessages() != null && item.getMessages().size() > 0) {
                // The message list is sorted ascending by stored date. Each copy gets its date
                // converted with TimeUtil.getTimeInMyZone, contentSizeOriginal falls back to
                // content when null, and a null replyMessageId becomes "".
                RealmResults<ChatMessageModel> items = item.getMessages().sort("date");
                for (int i = 0; i < items.size(); i++) {
                    ChatMessageModel u = items.get(i);
                    ChatMessageModel copy = new ChatMessageModel();

                    copy.realmSet$idMessage(u.realmGet$idMessage());
                    copy.realmSet$extensionOwner(u.realmGet$extensionOwner());
                    copy.realmSet$content(u.realmGet$content());
                    copy.realmSet$contentType(u.realmGet$contentType());
                    copy.realmSet$contentSizeOriginal((u.realmGet$contentSizeOriginal() != null) ? u.realmGet$contentSizeOriginal() : u.realmGet$content());
                    copy.realmSet$imageUrlOwner(u.realmGet$imageUrlOwner());
                    copy.realmSet$nameOwner(u.realmGet$nameOwner());
                    copy.realmSet$date(TimeUtil.getTimeInMyZone(u.realmGet$date()));
                    copy.realmSet$replyMessageId((u.realmGet$replyMessageId() != null) ? u.realmGet$replyMessageId() : "");
                    copy.setForward(u.getForward());

                    conversationChatModel.messages.add(copy);
                }
            }
            // Add the notifications information messages (users added and deleted)
            if (item.getType() == 2) {
                for (int i = 0; i < item.realmGet$addedUsers().size(); i++) {

                    DBPairAddDeleteUser add = item.realmGet$addedUsers().get(i);
                    ChatMessageModel notifyMessage = new ChatMessageModel();
                    notifyMessage.realmSet$contentType(3);
                    notifyMessage.realmSet$content(add.realmGet$extension());
                    notifyMessage.realmSet$nameOwner(add.realmGet$name());
                    notifyMessage.realmSet$date(TimeUtil.getTimeInMyZone(add.realmGet$date()));

                    conversationChatModel.messages.add(notifyMessage);
                }
                for (int i = 0; i < item.realmGet$deletedUsers().size(); i++) {

                    DBPairAddDeleteUser del = item.realmGet$deletedUsers().get(i);
                    ChatMessageModel notifyMessage = new ChatMessageModel();
                    notifyMessage.realmSet$contentType(2);
                    notifyMessage.realmSet$content(del.realmGet$extension());
                    notifyMessage.realmSet$nameOwner(del.realmGet$name());
                    notifyMessage.realmSet$date(TimeUtil.getTimeInMyZone(del.realmGet$date()));

                    conversationChatModel.messages.add(notifyMessage);
                }
            }
            // Ordering messages by date
            Collections.sort(conversationChatModel.messages, (o1, o2) -> Long.compare(o1.realmGet$date(), o2.realmGet$date()));
        }
        // Clear the Unread messages
        item.setStatus(0);
        item.setCounter(0);

        realm.commitTransaction();
        realm.close();

        return conversationChatModel;
    }

    // Returns a BeanConversationChat only with the chat name and the other participants.
    @Override
    public BeanConversationChat getChatConversationForSchedule(String userId, String chatId) {
        // Reads only the chat name and the other participants, for scheduling screens. It does not
        // touch status or counter, and a missing chat returns an empty bean with the transaction
        // cancelled.
        BeanConversationChat conversationChatModel = new BeanConversationChat();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();


        ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (item == null) {
            realm.cancelTransaction();
            realm.close();
            return conversationChatModel;
        }

        // Get name chat.
        conversationChatModel.name = item.realmGet$name();


        // Get list of users
        for (ChatUserModel u : item.realmGet$participants()) {
            // Skips the caller's own user id, so for a one-to-one chat members holds just the
            // other person.
            if (!u.getId().equals(userId)) {

                ChatUserModel copy = new ChatUserModel();
                copy.setId(u.getId());
                copy.setExtension(u.getExtension());
                copy.setName(u.getName());
                copy.setPhotoUrl(u.getPhotoUrl());
                copy.realmSet$mediumPhoto((u.realmGet$mediumPhoto() != null) ? u.realmGet$mediumPhoto() : u.getPhotoUrl());
                copy.realmSet$thumbnailPhoto((u.realmGet$thumbnailPhoto() != null) ? u.realmGet$thumbnailPhoto() : u.getPhotoUrl());
                copy.realmSet$prefix(u.realmGet$prefix());
                copy.setPhoneNumber(u.getPhoneNumber());

                conversationChatModel.members.add(copy);
            }
        }

        // The commit makes no data change here, since this method only reads inside the
        // transaction.
        realm.commitTransaction();
        realm.close();

        return conversationChatModel;
    }

    /**
     * Builds a broadcast conversation split into the creator's posts and other users' comments,
     * then resets status and counter. There is no null check, so the chatId must belong to a
     * stored chat or the first field read throws.
     */
    @Override
    public BeanConversationBroadcast getBroadcastConversation(String userExtension, String userId, String chatId) {
        BeanConversationBroadcast conversationBroadcast = new BeanConversationBroadcast();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ChatModel chatModel = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();

        conversationBroadcast.name = chatModel.realmGet$name();
        conversationBroadcast.activity = chatModel.realmGet$activity();

        conversationBroadcast.photo = chatModel.realmGet$photo();
        conversationBroadcast.photoMedium = chatModel.realmGet$mediumPhoto();
        conversationBroadcast.photoThumbnail = chatModel.realmGet$thumbnailPhoto();

        conversationBroadcast.creatorId = chatModel.realmGet$creatorId();
        long creatorExtension = 0L;
        // Finds the creator's extension by matching creatorId against the participant ids; the
        // loop stops at the first match.
        for (int i = 0; i < chatModel.getParticipants().size(); i++) {
            if (chatModel.getParticipants().get(i).getId().equals(chatModel.realmGet$creatorId())) {
                creatorExtension = chatModel.getParticipants().get(i).getExtension();
                break;
            }
        }

        // Creator not found among participants: fall back to the given user extension
        if (creatorExtension == 0L) {
            // For example, with the creator missing from the participants and userExtension
            // "1234", creatorExtension becomes 1234, so the current user's messages are treated as
            // owner messages. A non-numeric userExtension throws NumberFormatException here.
            creatorExtension = Long.parseLong(userExtension);
        }

        List<ChatMessageModel> itemMessages = chatModel.getMessagesAsList();
        for (int i = 0; i < itemMessages.size(); i++) {

            ChatMessageModel item = itemMessages.get(i);
            // The date is converted to the local zone before createCopy, so the copies handed back
            // carry the converted time.
            item.realmSet$date(TimeUtil.getTimeInMyZone(item.realmGet$date()));

            // Messages are split by comparing the numeric value of extensionOwner: "1234" matches
            // a creatorExtension of 1234 and goes to ownerMessages, and any other extension goes
            // to comentaries. A non-numeric owner throws.
            if (creatorExtension == Long.parseLong(item.realmGet$extensionOwner())) {
                conversationBroadcast.ownerMessages.add(item.createCopy());
            } else {
                conversationBroadcast.comentaries.add(item.createCopy());
            }
        }
        // Set chat status to active
        chatModel.setStatus(0);
        // Reset messages counter
        chatModel.setCounter(0);
        realm.commitTransaction();
        realm.close();
        return conversationBroadcast;
    }

    /**
     * Builds the data for editing a broadcast. The first argument, userId, is what is matched
     * against chatId, and the result also resets status and counter. There is no null check, so
     * the chat must exist.
     */
    @Override
    public BeanConversationBroadcast getBroadcastConversationForEdit(String userId, String ityId) {

        BeanConversationBroadcast conversationBroadcast = new BeanConversationBroadcast();
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        ChatModel chatModel = realm.where(ChatModel.class).equalTo("chatId", userId).findFirst();


        conversationBroadcast.name = chatModel.realmGet$name();
        conversationBroadcast.activity = chatModel.realmGet$activity();

        conversationBroadcast.photo = chatModel.realmGet$photo();
        conversationBroadcast.photoMedium = chatModel.realmGet$mediumPhoto();
        conversationBroadcast.photoThumbnail = chatModel.realmGet$thumbnailPhoto();

        conversationBroadcast.creatorId = chatModel.realmGet$creatorId();
        conversationBroadcast.isPublic = chatModel.realmGet$isPublic();

        for (int i = 0; i < chatModel.realmGet$participants().size(); i++) {
            ChatUserModel item = chatModel.realmGet$participants().get(i);
            // Members leave out both the creator and the given ityId; with creator "c",
            // participants [c, a, b] and ityId "a", only b is listed.
            if (!item.getId().equals(conversationBroadcast.creatorId) && !item.getId().equals(ityId)) {
                conversationBroadcast.members.add(item.createCopy());
            }
        }

        for (int i = 0; i < chatModel.realmGet$requesters().size(); i++) {
            ChatUserModel item = chatModel.realmGet$requesters().get(i);
            // Requesters leave out only the creator; the ityId filter used for members is not
            // applied here.
            if (!item.getId().equals(conversationBroadcast.creatorId)) {
                conversationBroadcast.requests.add(item.createCopy());
            }
        }

        for (int i = 0; i < chatModel.realmGet$hashtags().size(); i++) {
            ChatString item = chatModel.realmGet$hashtags().get(i);
            // Each hashtag row is copied with createCopy before the Realm closes, so the bean
            // holds detached values.
            conversationBroadcast.hashtags.add(item.createCopy());
        }

        // Set chat status to active
        chatModel.setStatus(0);
        // Reset messages counter
        chatModel.setCounter(0);
        realm.commitTransaction();
        realm.close();

        return conversationBroadcast;
    }


    @Override
    public boolean isUserSuscribedToBroadcast(String chatId, String idUser) {

        // Opens a transaction only to read, and cancels it on both exit paths, so nothing is ever
        // written.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel chatModelFetched = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        // Temporal variable
        List<ChatUserModel> participantsFromBd;

        // chatModelFetched is not null. Keep going to verify if user is
        // in member list.
        if (chatModelFetched != null) {
            // Participants list
            participantsFromBd = chatModelFetched.getParticipants();
            // Returns true as soon as a participant's id equals idUser; a missing chat or an
            // absent user gives false.
            for (int i = 0; i < participantsFromBd.size(); i++) {
                // Member's id matches with parameter idUser
                if (participantsFromBd.get(i).getId().equals(idUser)) {
                    // The early return needs its own cancel and close, because it skips the
                    // cleanup at the end of the method.
                    realm.cancelTransaction();
                    realm.close();
                    return true;
                }
            }
        }
        realm.cancelTransaction();
        realm.close();
        return false;
    }

    // Clear the counter of a chat.
    // Returns true only if the counter was not zero.
    @Override
    public boolean clearChatCounter(String chatId) {
        // For example, a stored counter of 5 becomes 0 and the method returns true; a counter
        // already at 0, or a missing chat, returns false. The transaction is committed either way.
        boolean result = false;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel chatModel = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (chatModel != null && chatModel.realmGet$counter() != 0) {
            chatModel.realmSet$counter(0);
            result = true;
        }

        realm.commitTransaction();
        realm.close();
        return result;
    }

    // Add chat into database.
    @Override
    public void createChatFromCreate(String userId, ChatModel newChat, List<ChatUserModel> newParticipants, String message) {
        // Creates or refreshes a chat from the local create flow. A new row gets the next
        // notification id and a start date, then all header fields are overwritten, status and
        // counter are reset to 0, and the participant list is rebuilt from newParticipants.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A new chat gets the next notification id from the counter
        ChatModel item = realm.where(ChatModel.class).equalTo("chatId", newChat.realmGet$chatId()).findFirst();
        if (item == null) {
            item = realm.createObject(ChatModel.class, newChat.realmGet$chatId());
            // The single DBCounter row supplies ids: a counter of 7 gives this chat notificationId
            // 7 and leaves the counter at 8. The row must already exist, since findFirst() is used
            // without a null check.
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();
            item.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);

            // A new type 1 chat is dated with TimeUtil.setTimeInThreads(TimeUtil.now()); other
            // types take the date given in newChat. An existing chat keeps its stored date.
            if (newChat.realmGet$type() == 1) {
                item.realmSet$date(TimeUtil.setTimeInThreads(TimeUtil.now()));
            } else {
                item.realmSet$date(newChat.realmGet$date());
            }
        }
        item.realmSet$name(newChat.realmGet$name());
        item.realmSet$type(newChat.realmGet$type());
        item.realmSet$status(0);
        item.realmSet$photo(newChat.realmGet$photo());
        item.realmSet$mediumPhoto(newChat.realmGet$mediumPhoto());
        item.realmSet$thumbnailPhoto(newChat.realmGet$thumbnailPhoto());
        item.realmSet$counter(0);

        // typeLastMessage is reset to 0 and lastMessage to the message argument, replacing any
        // previous summary of an existing chat.
        item.realmSet$typeLastMessage(0);
        item.realmSet$lastMessage(message);

        item.realmSet$userId(userId);

        // Remove old participants
        item.clearParticipants();

        for (int i = 0; i < newParticipants.size(); i++) {
            ChatUserModel user = newParticipants.get(i);
            // Participants are upserted by id: a user already stored elsewhere is reused and its
            // fields are overwritten, so one ChatUserModel row is shared by every chat that user
            // belongs to.
            ChatUserModel userInDB = realm.where(ChatUserModel.class).equalTo("id", user.getId()).findFirst();

            if (userInDB == null) {
                userInDB = realm.createObject(ChatUserModel.class, user.getId());
            }
            userInDB.setName(user.getName());
            userInDB.setExtension(user.getExtension());
            userInDB.setPhotoUrl(user.getPhotoUrl());
            userInDB.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
            userInDB.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());
            userInDB.setPhoneNumber(user.getPhoneNumber());
            userInDB.realmSet$prefix(user.realmGet$prefix());
            item.addParticipants(userInDB);
            // CHAT NAME
            if (item.realmGet$type() == 1) {
                if (!userInDB.getId().equals(userId)) {
                    item.realmSet$photo(user.getPhotoUrl());
                    item.realmSet$name(user.getName());
                }
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    // Add broadcast inside database
    @Override
    public void createBroadcastFromCreate(String chatId, String broadcastName, String broadcastActivity,
                                          List<String> hashtags, boolean isPublic, String urlNormal, long broadcastDate, String userId, String creatorId, List<ChatUserModel> newParticipants) {

        // Creates a new broadcast row (type 3) owned by creatorId. createObject with a primary key
        // throws if a chat with this chatId is already stored, so the id must be new.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel item = realm.createObject(ChatModel.class, chatId);
        item.setName(broadcastName);
        item.realmSet$activity(broadcastActivity);
        item.realmSet$isPublic(isPublic);
        item.realmSet$creatorId(creatorId);

        // The normal photo version is used for every photo size
        item.setPhoto(urlNormal);
        item.realmSet$mediumPhoto(urlNormal);
        item.realmSet$thumbnailPhoto(urlNormal);

        item.setDate(broadcastDate);
        item.setType(3);

        // Takes the next notification id from the single DBCounter row and advances the counter by
        // one; the row must already exist.
        DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
        int newId = itemCounter.getNotificationCounter();
        item.realmSet$notificationId(newId);
        itemCounter.setNotificationCounter(newId + 1);

        item.setCounter(0);

        item.setTypeLastMessage(0);
        item.setLastMessage("");

        item.setStatus(0);
        item.setUserId(userId);

        // Set hashtags information
        for (int i = 0; i < hashtags.size(); i++) {

            // Each tag becomes its own new ChatString row linked to the chat; duplicate tags in
            // the input give duplicate rows.
            ChatString hashtag = realm.createObject(ChatString.class);
            hashtag.realmSet$text(hashtags.get(i));
            if (item.realmGet$hashtags() == null) {
                item.realmSet$hashtags(new RealmList<>());
            }
            item.realmGet$hashtags().add(hashtag);
        }


        // Remove old participants
        item.clearParticipants();

        for (int i = 0; i < newParticipants.size(); i++) {
            ChatUserModel user = newParticipants.get(i);
            // Get local id user
            String ityId = user.getId();

            ChatUserModel userInDB = realm.where(ChatUserModel.class).equalTo("id", ityId).findFirst();

            // Unlike createChatFromCreate, an already stored user is linked unchanged here; only
            // newly created users get their fields filled from the input.
            if (userInDB == null) {
                userInDB = realm.createObject(ChatUserModel.class, ityId);
                userInDB.setName(user.getName());
                userInDB.setExtension(user.getExtension());
                userInDB.setPhotoUrl(user.getPhotoUrl());
                userInDB.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
                userInDB.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());
                userInDB.setPhoneNumber(user.getPhoneNumber());
                userInDB.realmSet$prefix(user.realmGet$prefix());
            }
            item.addParticipants(userInDB);
        }

        realm.commitTransaction();
        realm.close();
    }

    // Add Broadcast suscribe into database.
    @Override
    public String createBroadcastFromSuscribe(String chatId, String name, String activity, List<String> hashtags,
                                              boolean isPublic, String normalPhoto, String mediumPhoto, String thumbnailPhoto, long date, String userId,
                                              String creatorId, List<ChatUserModel> newParticipants) {

        // Stores a broadcast the user subscribes to. Only a chat not yet stored is filled; an
        // existing row is left untouched. Private broadcasts are saved with status 4 and public
        // ones with 0, and the return value depends only on isPublic.
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        boolean isAlreadyCreated = false;

        // This query is to check if broadcast is already local.
        ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();

        if (item == null) {
            isAlreadyCreated = false;

            item = realm.createObject(ChatModel.class, chatId);

            // Get notificationID from DBCounterModel
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();

            // Set notificationId at ChatModel
            item.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);
        } else {
            isAlreadyCreated = true;
        }

        if (!isAlreadyCreated) {
            // Set chatModel info
            item.setName(name);
            item.realmSet$activity(activity);
            item.realmSet$isPublic(isPublic);
            item.realmSet$creatorId(creatorId);

            // Store the normal, medium and thumbnail photo versions
            item.setPhoto(normalPhoto);
            item.realmSet$mediumPhoto(mediumPhoto);
            item.realmSet$thumbnailPhoto(thumbnailPhoto);

            item.setDate(date);
            item.setType(3);

            // ChatModel notification information
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();
            item.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);


            item.setCounter(0);

            item.setTypeLastMessage(0);
            item.setLastMessage("");

            // A private broadcast gets status 4; pushUpdateBroadcast moves it to 0 once a push
            // lists this user among the participants.
            if (!isPublic) {
                item.setStatus(4);
            } else {
                item.setStatus(0);
            }
            item.setUserId(userId);

            // Set hashtags information
            for (int i = 0; i < hashtags.size(); i++) {

                ChatString hashtag = realm.createObject(ChatString.class);
                hashtag.realmSet$text(hashtags.get(i));
                if (item.realmGet$hashtags() == null) {
                    item.realmSet$hashtags(new RealmList<>());
                }
                item.realmGet$hashtags().add(hashtag);
            }

            // Iterate participants and save theirs information locally
            for (int i = 0; i < newParticipants.size(); i++) {

                ChatUserModel p = newParticipants.get(i);

                // Participants are upserted by id and their fields overwritten, so stored user
                // data is refreshed from the subscription payload.
                ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", p.getId()).findFirst();

                if (cu == null) {
                    cu = realm.createObject(ChatUserModel.class, p.getId());
                }
                cu.setName(p.getName());
                cu.setExtension(p.getExtension());
                cu.setPhotoUrl(p.getPhotoUrl());
                cu.realmSet$mediumPhoto(p.realmGet$mediumPhoto());
                cu.realmSet$thumbnailPhoto(p.realmGet$thumbnailPhoto());
                cu.setPhoneNumber(p.getPhoneNumber());
                cu.realmSet$prefix(p.realmGet$prefix());
                item.addParticipants(cu);
            }
        }
        realm.commitTransaction();
        realm.close();

        // Private broadcasts return the fixed string "threads.alretix_isPrivateChat" instead of
        // their id, and public ones return chatId, even when the chat was already stored.
        return (!isPublic)
                ? "threads.alretix_isPrivateChat"
                : chatId;
    }


    // Add temp message into database
    @Override
    public void addTempMessage(DBTempMessage message) {
        // Stores a queued message as a new row without checking for an existing one;
        // fixPossibleLostEnqueued is the variant that first looks for a row with the same date.
        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(message);
        realm.commitTransaction();
        realm.close();
    }


    // Add possible lost enqueued.
    @Override
    public void fixPossibleLostEnqueued(DBTempMessage message) {
        // Inserts the temp message only when no stored temp message has the same date. Dates serve
        // as identity for temp messages here, in deleteTempMessage and in updateChatMessage.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DBTempMessage oldTempMessage = realm.where(DBTempMessage.class).equalTo("date", message.realmGet$date()).findFirst();
        // With a row already present the transaction is cancelled, so calling this twice with the
        // same message stores it once.
        if (oldTempMessage == null) {
            realm.copyToRealm(message);
            realm.commitTransaction();
        } else {
            realm.cancelTransaction();
        }
        realm.close();
    }


    // Delete temp message from database
    @Override
    public void deleteTempMessage(long date) {
        // Deletes the first temp message whose date matches, logging each outcome under the
        // "#Database" tag; with no match the transaction is cancelled and nothing changes.
        Log.d("#Database", "deleteTempMessage with " + date);
        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DBTempMessage oldTempMessage = realm.where(DBTempMessage.class).equalTo("date", date).findFirst();

        if (oldTempMessage != null) {
            Log.d("#Database", "oldTempMessage is NOT null, delete and commit");
            oldTempMessage.deleteFromRealm();
            realm.commitTransaction();
        } else {
            Log.d("#Database", "oldTempMessage is null, cancel operation");
            realm.cancelTransaction();
        }
        realm.close();
    }


    // Return a list with all temp (not delivered) messages
    @Override
    public List<DBTempMessage> getAllTempMessages() {
        // Returns detached copies of every queued temp message, copying each field so the list can
        // be used after the Realm closes.
        List<DBTempMessage> copies = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();

        RealmResults<DBTempMessage> alarms = realm.where(DBTempMessage.class).findAll();
        for (DBTempMessage item : alarms) {
            DBTempMessage copy = new DBTempMessage();
            copy.realmSet$chatId(item.realmGet$chatId());
            copy.realmSet$date(item.realmGet$date());
            copy.realmSet$contentType(item.realmGet$contentType());
            copy.realmSet$content(item.realmGet$content());
            copy.realmSet$ownerExtension(item.realmGet$ownerExtension());
            copy.realmSet$ownerName(item.realmGet$ownerName());
            copy.realmSet$ownerPhoto(item.realmGet$ownerPhoto());
            copy.realmSet$replyMessageId(item.realmGet$replyMessageId());
            copy.realmSet$isForward(item.realmGet$isForward());

            copies.add(copy);
        }

        realm.close();
        return copies;
    }


    // Update chat message in database
    @Override
    public void updateChatMessage(long dateOldMessage, ChatMessageModel newMessage) {
        // Replaces a message that was stored under a temporary id once its sent version is known,
        // then drops the matching temp message. newMessage may be null, in which case only the
        // temp message cleanup runs.
        Realm realm = Realm.getDefaultInstance();

        // The temporary id is the decimal string of the old date: dateOldMessage 12345 looks up
        // idMessage "12345". The same number is used below to find the temp message by date.
        final ChatMessageModel oldMessage = realm.where(ChatMessageModel.class).equalTo("idMessage", String.valueOf(dateOldMessage)).findFirst();

        if (oldMessage != null) {
            // The transaction opens only when the old message exists, so a missing message leaves
            // the temp message in place too.
            realm.beginTransaction();

            if (newMessage != null) {
                oldMessage.realmSet$idMessage(newMessage.realmGet$idMessage()); //updates ID
                oldMessage.realmSet$contentType(newMessage.realmGet$contentType());
                oldMessage.realmSet$content(newMessage.realmGet$content());

                // The original content is only updated for image and video messages
                if (oldMessage.realmGet$contentType() == 1 || oldMessage.realmGet$contentType() == 5) {
                    oldMessage.realmSet$contentSizeOriginal(newMessage.realmGet$contentSizeOriginal());
                }

                // If message is Reply, we must update the replyId
                oldMessage.realmSet$replyMessageId(newMessage.realmGet$replyMessageId());
                oldMessage.setForward(newMessage.getForward());
            }

            // Delete possible DBTempMessage because this message is out and sent and not need to persist more in db.
            DBTempMessage tempMessage = realm.where(DBTempMessage.class).equalTo("date", dateOldMessage).findFirst();
            if (tempMessage != null)
                tempMessage.deleteFromRealm();

            realm.commitTransaction();
        }
        realm.close();
    }

    // Update the DBChatMessage original content (URL)
    @Override
    public void updateChatMessageOriginalContent(String messageID, String newContentOriginal) {
        // Sets contentSizeOriginal on the first message with this id; a missing message means no
        // transaction is opened at all.
        Realm realm = Realm.getDefaultInstance();

        final ChatMessageModel item = realm.where(ChatMessageModel.class).equalTo("idMessage", messageID).findFirst();

        if (item != null) {
            realm.beginTransaction();
            item.realmSet$contentSizeOriginal(newContentOriginal);
            realm.commitTransaction();
        }
        realm.close();
    }


    // Add chat message in database
    @Override
    public void addChatMessage(String userId, String chatId, ChatMessageModel message) {
        // Appends a new message row to the chat and makes it the chat's summary. A missing chat
        // cancels the transaction and stores nothing.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (chat == null) {
            realm.cancelTransaction();
        } else {

            // A new managed row is filled field by field instead of inserting the caller's object,
            // so the argument stays unmanaged and usable after the call.
            ChatMessageModel newMessage = realm.createObject(ChatMessageModel.class);
            newMessage.realmSet$content(message.realmGet$content());
            newMessage.realmSet$contentType(message.realmGet$contentType());
            newMessage.realmSet$contentSizeOriginal(message.realmGet$contentSizeOriginal());
            newMessage.realmSet$idMessage(message.realmGet$idMessage());

            newMessage.realmSet$idChat(message.realmGet$idChat());

            newMessage.realmSet$date(message.realmGet$date());
            newMessage.realmSet$nameOwner(message.realmGet$nameOwner());
            newMessage.realmSet$extensionOwner(message.realmGet$extensionOwner());
            newMessage.realmSet$imageUrlOwner(message.realmGet$imageUrlOwner());
            newMessage.realmSet$replyMessageId(message.realmGet$replyMessageId());
            newMessage.setForward(message.getForward());

            chat.addMessage(newMessage);

            // Update the last sent message in the chat properties.
            chat.setTypeLastMessage(message.realmGet$contentType());
            chat.setDate(message.realmGet$date());
            chat.setLastMessage(message.realmGet$content());

            realm.commitTransaction();
        }
        realm.close();
    }


    // Delete a chat message in database (or replace it by a deleted message)
    @Override
    public void deleteChatMessage(String userId, String chatId, String messageId, boolean deleteAll) {
        // Removes one message from a chat, or with deleteAll blanks it in place. If it was the
        // chat's latest message, the summary is reset too. A missing chat cancels the transaction.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (chat == null) {
            realm.cancelTransaction();
        } else {

            boolean isMessageDeleted = false;
            for (int i = 0; i < chat.realmGet$messages().size(); i++) {
                // Find the message that has been deleted
                ChatMessageModel message = chat.realmGet$messages().get(i);
                if (message != null) {
                    if (message.realmGet$idMessage().equals(messageId)) {
                        // Keep related variables
                        long messageTime = message.realmGet$date();

                        // With deleteAll the row is kept so it still shows in the conversation,
                        // with empty content and contentType 8.
                        if (deleteAll) {
                            // Replace message

                            chat.realmGet$messages().get(i).realmSet$contentType(8);
                            chat.realmGet$messages().get(i).realmSet$content("");
                        } else {
                            // Remove message from list

                            chat.realmGet$messages().remove(i);
                            message.deleteFromRealm();
                        }

                        // If it was the last message, clear the chat's last message.

                        if (chat.realmGet$date() == messageTime) {
                            chat.realmSet$lastMessage("");
                            chat.realmSet$typeLastMessage(8);
                        }

                        // Break
                        isMessageDeleted = true;
                        // This break leaves the message loop directly, so the flag check below
                        // only runs on iterations that found no match.
                        break;
                    }
                }
                // Finish updating
                if (isMessageDeleted) {
                    break;
                }
            }

            realm.commitTransaction();
        }
        realm.close();
    }


    // Add broadcast message in database
    @Override
    public void addBroadcastMessage(String userId, String chatId, ChatMessageModel message) {
        // Appends a broadcast message copying its id, type, content, date and owner fields. The
        // chat must exist, since chat is used without a null check.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();

        ChatMessageModel m = realm.createObject(ChatMessageModel.class);
        m.realmSet$idMessage(message.realmGet$idMessage());
        m.realmSet$contentType(message.realmGet$contentType());
        m.realmSet$content(message.realmGet$content());
        m.realmSet$date(message.realmGet$date());
        m.realmSet$nameOwner(message.realmGet$nameOwner());
        m.realmSet$extensionOwner(message.realmGet$extensionOwner());
        m.realmSet$imageUrlOwner(message.realmGet$imageUrlOwner());
        chat.addMessage(m);

        // Only a message posted by the broadcast creator updates the summary; for example, a
        // comment from another user is stored but leaves lastMessage and date unchanged.
        if (userId.equals(chat.realmGet$creatorId())) {
            chat.setTypeLastMessage(message.realmGet$contentType());
            chat.setLastMessage(message.realmGet$content());
            chat.setDate(message.realmGet$date());
        }
        realm.commitTransaction();
        realm.close();
    }

    // PUSH METHODS STARTS HERE

    // Add new chat from push, returns notify chat
    @Override
    public boolean pushAddChatMessage(String userExtension, String userId, PushModel pushModel) {
        // Generic push handler for chats and broadcasts. It creates the chat if missing, updates
        // the header, rebuilds participants and, for broadcasts, hashtags and requesters, then
        // inserts the message unless its id is already stored. The return value tells whether to
        // show a notification.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // notifyChat starts true and is cleared only for a duplicate message or for a broadcast
        // whose status is 0.
        boolean notifyChat = true;
        long creatorExtension = 0;

        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();
        if (chat == null) {
            // A chat created from a push gets the next counter id along with the name, type and
            // photos from the payload; an existing chat keeps its id.
            chat = realm.createObject(ChatModel.class, pushModel.newChat.realmGet$chatId());
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();
            chat.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);

            chat.realmSet$name(pushModel.newChat.realmGet$name());
            chat.realmSet$type(pushModel.newChat.realmGet$type());
            chat.realmSet$photo(pushModel.newChat.realmGet$photo());

            // Set values of optional photo version
            chat.realmSet$mediumPhoto(pushModel.newChat.realmGet$mediumPhoto());
            chat.realmSet$thumbnailPhoto(pushModel.newChat.realmGet$thumbnailPhoto());
        }

        // For a non-broadcast push the chat is set to status 0 and the summary is replaced. The
        // unread counter grows by one only when the sender is not userId, so the user's own
        // messages from other devices are not counted.
        if (!pushModel.isBroadcastPush) {
            chat.realmSet$status(0);
            if (!pushModel.senderId.equals(userId)) {
                chat.realmSet$counter(chat.realmGet$counter() + 1);
            }
            chat.realmSet$typeLastMessage(pushModel.newMessage.realmGet$contentType());
            chat.realmSet$lastMessage(pushModel.newMessage.realmGet$content());
            chat.realmSet$date(pushModel.newMessage.realmGet$date());
        }

        chat.realmSet$userId(userId);

        if (pushModel.isBroadcastPush) {
            chat.realmSet$activity(pushModel.newChat.realmGet$activity());
            chat.realmSet$isPublic(pushModel.newChat.realmGet$isPublic());
            chat.realmSet$creatorId(pushModel.newChat.realmGet$creatorId());
            if (chat.realmGet$hashtags() == null) {
                chat.realmSet$hashtags(new RealmList<>());
            }
            // The hashtag list is replaced wholesale: clear() unlinks the old ChatString rows from
            // the chat without deleting them, and new rows are created for the pushed tags.
            chat.realmGet$hashtags().clear();
            for (int i = 0; i < pushModel.hashtags.size(); i++) {

                ChatString hashtag = realm.createObject(ChatString.class);
                hashtag.realmSet$text(pushModel.hashtags.get(i));
                chat.realmGet$hashtags().add(hashtag);
            }
        }


        // Remove old participants
        chat.clearParticipants();

        for (int i = 0; i < pushModel.newUsers.size(); i++) {
            ChatUserModel user = pushModel.newUsers.get(i);

            // Each pushed user is upserted by id and linked, after clearParticipants above emptied
            // the list, so the chat ends with exactly the pushed users.
            ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", user.getId()).findFirst();

            if (cu == null) {
                cu = realm.createObject(ChatUserModel.class, user.getId());
            }
            cu.setName(user.getName());
            cu.setExtension(user.getExtension());
            cu.setPhotoUrl(user.getPhotoUrl());
            cu.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
            cu.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());
            cu.setPhoneNumber(user.getPhoneNumber());

            cu.realmSet$prefix(user.realmGet$prefix());

            chat.addParticipants(cu);

            // The creator's extension is remembered while participants are rebuilt; it is used
            // below to decide whether the new message came from the creator.
            if (pushModel.isBroadcastPush) {
                if (pushModel.newChat.realmGet$creatorId().equals(user.getId())) {
                    creatorExtension = user.getExtension();
                }
            }


            // CHAT NAME
            if (chat.realmGet$type() == 1) {
                // The one-to-one chat header comes from the participant whose extension differs
                // from userExtension as text: with my extension "5678" and the other at 1234, the
                // chat takes 1234's name and photos.
                if (!String.valueOf(cu.getExtension()).equals(userExtension)) {
                    chat.realmSet$photo(user.getPhotoUrl());

                    // Set photo information about chat
                    chat.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
                    chat.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());

                    chat.realmSet$name(user.getName());
                }
            }
        }

        // Set requesters information
        if (pushModel.isBroadcastPush) {

            if (chat.realmGet$requesters() == null) {
                chat.realmSet$requesters(new RealmList<>());
            }

            // Requesters are rebuilt the same way as participants: cleared, then each pushed
            // requester is upserted by id and linked.
            chat.clearRequestUsers();

            for (int i = 0; i < pushModel.newRequesters.size(); i++) {
                ChatUserModel userRequester = pushModel.newRequesters.get(i);

                // Get id
                String ityId = userRequester.getId();

                ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", ityId).findFirst();
                if (cu == null) {
                    cu = realm.createObject(ChatUserModel.class, ityId);
                }
                cu.setName(userRequester.getName());
                cu.setExtension(userRequester.getExtension());
                cu.setPhotoUrl(userRequester.getPhotoUrl());
                cu.setPhoneNumber(userRequester.getPhoneNumber());

                cu.realmSet$prefix(userRequester.realmGet$prefix());

                chat.addRequestUser(cu);
            }

        }


        // The duplicate check covers every stored message, not only this chat's, so an idMessage
        // seen in any chat is skipped.
        ChatMessageModel chatMessageExistException =
                realm.where(ChatMessageModel.class)
                        .equalTo("idMessage", pushModel.newMessage.realmGet$idMessage()).findFirst();
        if (chatMessageExistException == null) {

            ChatMessageModel newMessage = realm.createObject(ChatMessageModel.class);

            newMessage.realmSet$idMessage(pushModel.newMessage.realmGet$idMessage());
            newMessage.realmSet$idChat(pushModel.newMessage.realmGet$idChat());
            newMessage.realmSet$date(pushModel.newMessage.realmGet$date());
            newMessage.realmSet$contentType(pushModel.newMessage.realmGet$contentType());
            newMessage.realmSet$content(pushModel.newMessage.realmGet$content());
            // contentSizeOriginal is copied only for content types 1 and 5 (image and video);
            // other types keep it unset.
            if (newMessage.realmGet$contentType() == 1 || newMessage.realmGet$contentType() == 5) {
                newMessage.realmSet$contentSizeOriginal(pushModel.newMessage.realmGet$contentSizeOriginal());
            }
            newMessage.realmSet$isViewed(pushModel.newMessage.realmGet$isViewed());
            newMessage.realmSet$extensionOwner(pushModel.newMessage.realmGet$extensionOwner());
            newMessage.realmSet$nameOwner(pushModel.newMessage.realmGet$nameOwner());
            newMessage.realmSet$imageUrlOwner(pushModel.newMessage.realmGet$imageUrlOwner());
            newMessage.realmSet$replyMessageId(pushModel.newMessage.realmGet$replyMessageId());
            newMessage.setForward(pushModel.newMessage.getForward());

            chat.addMessage(newMessage);

            if (pushModel.isBroadcastPush) {
                // creatorExtension stays 0 when the creator was not among the pushed users, so
                // then only a message whose extensionOwner is "0" counts as the creator's.
                if (String.valueOf(creatorExtension).equals(pushModel.newMessage.realmGet$extensionOwner())) {
                    chat.setCounter(chat.getCounter() + 1);
                    chat.setTypeLastMessage(pushModel.newMessage.realmGet$contentType());
                    chat.setLastMessage(pushModel.newMessage.realmGet$content());
                    chat.setDate(pushModel.newMessage.realmGet$date());
                }
                // A broadcast with status 0 returns false; a broadcast in any other status returns
                // true after a new message.
                if (chat.realmGet$status() == 0) {
                    notifyChat = false;
                }
            }

        } else {
            notifyChat = false;
        }

        realm.commitTransaction();
        realm.close();
        return notifyChat;
    }

    /**
     * Push handler for plain chats. The duplicate check comes first, so a message id already
     * stored anywhere cancels the transaction and changes nothing. Otherwise the chat is created
     * if missing, set active, its participants are rebuilt and the message is added; the result is
     * true only when a message was stored.
     */
    @Override
    public boolean pushAddChatMessageChat(String userExtension, String userId, PushModel pushModel) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();


        boolean notifyChat = false;

        ChatMessageModel chatMessageExistException =
                realm.where(ChatMessageModel.class).equalTo("idMessage", pushModel.newMessage.realmGet$idMessage()).findFirst();
        if (chatMessageExistException == null) {

            ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();
            if (chat == null) {
                chat = realm.createObject(ChatModel.class, pushModel.newChat.realmGet$chatId());
                DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
                int newId = itemCounter.getNotificationCounter();
                chat.realmSet$notificationId(newId);
                itemCounter.setNotificationCounter(newId + 1);
                chat.realmSet$name(pushModel.newChat.realmGet$name());
                chat.realmSet$type(pushModel.newChat.realmGet$type());
                chat.realmSet$photo(pushModel.newChat.realmGet$photo());
                // Set values of optional photo version
                chat.realmSet$mediumPhoto(pushModel.newChat.realmGet$mediumPhoto());
                chat.realmSet$thumbnailPhoto(pushModel.newChat.realmGet$thumbnailPhoto());
            }

            // Status is set to 0 on every new message, so an archived chat becomes active again.
            chat.realmSet$status(0);
            // Update the chat's last message only if the new message is newer
            if (chat.realmGet$date() < pushModel.newMessage.realmGet$date()) {
                if (!pushModel.senderId.equals(userId)) {
                    chat.realmSet$counter(chat.realmGet$counter() + 1);
                }
                chat.realmSet$typeLastMessage(pushModel.newMessage.realmGet$contentType());
                chat.realmSet$lastMessage(pushModel.newMessage.realmGet$content());
                chat.realmSet$date(pushModel.newMessage.realmGet$date());
            }
            chat.realmSet$userId(userId);

            // Remove old participants
            chat.clearParticipants();

            for (int i = 0; i < pushModel.newUsers.size(); i++) {
                ChatUserModel user = pushModel.newUsers.get(i);

                ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", user.getId()).findFirst();


                if (cu == null) {
                    cu = realm.createObject(ChatUserModel.class, user.getId());
                }
                cu.setName(user.getName());
                cu.setExtension(user.getExtension());
                cu.setPhotoUrl(user.getPhotoUrl());
                cu.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
                cu.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());
                cu.setPhoneNumber(user.getPhoneNumber());
                cu.realmSet$prefix(user.realmGet$prefix());

                chat.addParticipants(cu);

                if (pushModel.isBroadcastPush) {
                    if (pushModel.newChat.realmGet$creatorId().equals(user.getId())) {
                        long creatorExtension = user.getExtension();
                    }
                }


                // CHAT NAME
                if (chat.realmGet$type() == 1) {
                    // As in pushAddChatMessage, a type 1 chat takes its name and photos from the
                    // participant whose extension text differs from userExtension.
                    if (!String.valueOf(cu.getExtension()).equals(userExtension)) {
                        chat.realmSet$photo(user.getPhotoUrl());
                        // Set medium and thumbnail photo version
                        chat.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
                        chat.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());

                        chat.realmSet$name(user.getName());
                    }
                }
            }

            ChatMessageModel newMessage = realm.createObject(ChatMessageModel.class);

            newMessage.realmSet$idMessage(pushModel.newMessage.realmGet$idMessage());
            newMessage.realmSet$idChat(pushModel.newMessage.realmGet$idChat());
            newMessage.realmSet$date(pushModel.newMessage.realmGet$date());
            newMessage.realmSet$contentType(pushModel.newMessage.realmGet$contentType());
            newMessage.realmSet$content(pushModel.newMessage.realmGet$content());
            // Unlike the other push handlers, contentSizeOriginal is copied for every content
            // type.
            newMessage.realmSet$contentSizeOriginal(pushModel.newMessage.realmGet$contentSizeOriginal());
            newMessage.realmSet$isViewed(pushModel.newMessage.realmGet$isViewed());
            newMessage.realmSet$extensionOwner(pushModel.newMessage.realmGet$extensionOwner());
            newMessage.realmSet$nameOwner(pushModel.newMessage.realmGet$nameOwner());
            newMessage.realmSet$imageUrlOwner(pushModel.newMessage.realmGet$imageUrlOwner());
            newMessage.realmSet$replyMessageId(pushModel.newMessage.realmGet$replyMessageId());
            newMessage.setForward(pushModel.newMessage.getForward());

            chat.addMessage(newMessage);

            notifyChat = true;
            realm.commitTransaction();
        } else {
            realm.cancelTransaction();
            notifyChat = false;
        }

        realm.close();
        return notifyChat;
    }

    /**
     * Push handler for broadcasts. Header, hashtags, participants and requesters are overwritten
     * even when the message turns out to be a duplicate. The message is added only if its id is
     * new, and then the result reflects the chat's status.
     */
    @Override
    public boolean pushAddChatMesageBroadcast(String userExtension, String userId, PushModel pushModel) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        boolean notifyChat = false;


        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();
        if (chat == null) {
            chat = realm.createObject(ChatModel.class, pushModel.newChat.realmGet$chatId());
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();
            chat.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);
            chat.realmSet$name(pushModel.newChat.realmGet$name());
            chat.realmSet$type(pushModel.newChat.realmGet$type());
            chat.realmSet$photo(pushModel.newChat.realmGet$photo());
            // Set values of optional photo version
            chat.realmSet$mediumPhoto(pushModel.newChat.realmGet$mediumPhoto());
            chat.realmSet$thumbnailPhoto(pushModel.newChat.realmGet$thumbnailPhoto());
        }

        // userId, activity, visibility and creator are written on every push, for both new and
        // existing rows.
        chat.realmSet$userId(userId);

        chat.realmSet$activity(pushModel.newChat.realmGet$activity());
        chat.realmSet$isPublic(pushModel.newChat.realmGet$isPublic());
        chat.realmSet$creatorId(pushModel.newChat.realmGet$creatorId());
        if (chat.realmGet$hashtags() == null) {
            chat.realmSet$hashtags(new RealmList<>());
        }
        chat.realmGet$hashtags().clear();
        for (int i = 0; i < pushModel.hashtags.size(); i++) {

            ChatString hashtag = realm.createObject(ChatString.class);
            hashtag.realmSet$text(pushModel.hashtags.get(i));
            chat.realmGet$hashtags().add(hashtag);
        }

        // Remove old participants
        chat.clearParticipants();

        long creatorExtension = 0;
        for (int i = 0; i < pushModel.newUsers.size(); i++) {
            ChatUserModel user = pushModel.newUsers.get(i);

            ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", user.getId()).findFirst();

            if (cu == null) {
                cu = realm.createObject(ChatUserModel.class, user.getId());
            }
            cu.setName(user.getName());
            cu.setExtension(user.getExtension());
            cu.setPhotoUrl(user.getPhotoUrl());
            cu.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
            cu.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());
            cu.setPhoneNumber(user.getPhoneNumber());

            cu.realmSet$prefix(user.realmGet$prefix());

            chat.addParticipants(cu);

            // The creator is found among the pushed users by id; for example, creator "u1" with
            // extension 1234 lets only messages owned by "1234" move the counter and summary.
            if (pushModel.newChat.realmGet$creatorId().equals(user.getId())) {
                creatorExtension = user.getExtension();
            }
        }

        // Set requesters information

        if (chat.realmGet$requesters() == null) {
            chat.realmSet$requesters(new RealmList<>());
        }

        chat.clearRequestUsers();

        for (int i = 0; i < pushModel.newRequesters.size(); i++) {
            ChatUserModel user = pushModel.newRequesters.get(i);

            // Get id
            String ityId = user.getId();

            ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", ityId).findFirst();

            if (cu == null) {
                cu = realm.createObject(ChatUserModel.class, ityId);
            }

            cu.setName(user.getName());
            cu.setExtension(user.getExtension());
            cu.setPhotoUrl(user.getPhotoUrl());
            cu.setPhoneNumber(user.getPhoneNumber());
            cu.realmSet$prefix(user.realmGet$prefix());
            chat.addRequestUser(cu);
        }

        ChatMessageModel chatMessageExistException =
                realm.where(ChatMessageModel.class).equalTo("idMessage", pushModel.newMessage.realmGet$idMessage()).findFirst();

        if (chatMessageExistException == null) {
            ChatMessageModel newMessage = realm.createObject(ChatMessageModel.class);

            newMessage.realmSet$idMessage(pushModel.newMessage.realmGet$idMessage());
            newMessage.realmSet$idChat(pushModel.newMessage.realmGet$idChat());
            newMessage.realmSet$date(pushModel.newMessage.realmGet$date());
            newMessage.realmSet$contentType(pushModel.newMessage.realmGet$contentType());
            newMessage.realmSet$content(pushModel.newMessage.realmGet$content());
            if (newMessage.realmGet$contentType() == 1 || newMessage.realmGet$contentType() == 5) {
                newMessage.realmSet$contentSizeOriginal(pushModel.newMessage.realmGet$contentSizeOriginal());
            }
            newMessage.realmSet$isViewed(pushModel.newMessage.realmGet$isViewed());
            newMessage.realmSet$extensionOwner(pushModel.newMessage.realmGet$extensionOwner());
            newMessage.realmSet$nameOwner(pushModel.newMessage.realmGet$nameOwner());
            newMessage.realmSet$imageUrlOwner(pushModel.newMessage.realmGet$imageUrlOwner());

            // A null replyMessageId is stored as "", matching how getChatConversation reads
            // replies back.
            newMessage.realmSet$replyMessageId(pushModel.newMessage.realmGet$replyMessageId() != null ? pushModel.newMessage.realmGet$replyMessageId() : "");
            newMessage.setForward(pushModel.newMessage.getForward());

            chat.addMessage(newMessage);

            // Only the creator's posts count as unread and become the summary; comments from other
            // users are stored without changing the counter.
            if (String.valueOf(creatorExtension).equals(pushModel.newMessage.realmGet$extensionOwner())) {
                chat.setCounter(chat.getCounter() + 1);
                chat.setTypeLastMessage(pushModel.newMessage.realmGet$contentType());
                chat.setLastMessage(pushModel.newMessage.realmGet$content());
                chat.setDate(pushModel.newMessage.realmGet$date());

            }
            // Notification is requested when the broadcast's status is anything but 0; a duplicate
            // message never notifies.
            notifyChat = (chat.realmGet$status() != 0);

        } else {
            notifyChat = false;
        }
        // The commit also covers the header and list updates made before the duplicate check, so
        // those persist even when the message was a duplicate.
        realm.commitTransaction();
        realm.close();
        return notifyChat;
    }

    /**
     * Applies a membership or header change for a chat or group. If userId is no longer among the
     * pushed users, the local chat row is deleted and true is returned. Otherwise the header is
     * updated, groups record who joined and left, participants are rebuilt, and false is returned.
     */
    @Override
    public boolean pushUpdateChatGroup(PushModel pushModel, String userId) {

        boolean isChat = pushModel.newChat.realmGet$type() == 1;
        // isMe begins true and turns false once userId appears among the pushed users. For
        // example, users [a, b] with userId "c" leave it true, and the chat is deleted.
        boolean isMe = true;

        for (int i = 0; i < pushModel.newUsers.size(); i++) {
            if (pushModel.newUsers.get(i).getId().equals(userId)) {
                isMe = false;
            }
        }

        // I have been deleted from a chat or group, this case is simillar that a delete group
        boolean isGroupDeleted = false;
        if (isMe) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            ChatModel item = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();

            // A chat that is not stored needs no delete, but the transaction is still committed
            // and true is still returned.
            if (item != null) {
                item.deleteFromRealm();
            }

            realm.commitTransaction();
            realm.close();
            isGroupDeleted = true;
        } else {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            // This branch upserts the chat and overwrites name, photos, date, type and userId from
            // the payload.
            ChatModel item = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();
            // Chat has not been created before, for this reason we
            // will create new chat with our notification counter.
            if (item == null) {
                item = realm.createObject(ChatModel.class, pushModel.newChat.realmGet$chatId());
                DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
                int newId = itemCounter.getNotificationCounter();
                item.realmSet$notificationId(newId);
                itemCounter.setNotificationCounter(newId + 1);
            }
            item.setName(pushModel.newChat.realmGet$name());
            item.setPhoto(pushModel.newChat.realmGet$photo());
            item.realmSet$mediumPhoto(pushModel.newChat.realmGet$mediumPhoto());
            item.realmSet$thumbnailPhoto(pushModel.newChat.realmGet$thumbnailPhoto());
            item.setDate(pushModel.newChat.realmGet$date());
            item.setType(pushModel.newChat.realmGet$type());
            item.setUserId(userId);

            // getType() is read after setType above, so the pushed type, not the previously stored
            // one, decides whether history entries are written.
            if (item.getType() == 2) {
                List<Long> oldIds = new ArrayList<>();
                List<String> oldNames = new ArrayList<>();
                List<Long> newIds = new ArrayList<>();
                List<String> newNames = new ArrayList<>();

                // Old participant extensions and names are captured before clearParticipants runs
                // below, since that call replaces the list being compared.
                for (int i = 0; i < item.realmGet$participants().size(); i++) {
                    oldIds.add(item.realmGet$participants().get(i).getExtension());
                    oldNames.add(item.realmGet$participants().get(i).getName());
                }

                for (int i = 0; i < pushModel.newUsers.size(); i++) {
                    ChatUserModel user = pushModel.newUsers.get(i);
                    newIds.add(user.getExtension());
                    newNames.add(user.getName());
                }

                // Delete
                int delPos = 0;
                // delPos advances for every old participant, so it stays aligned with oldNames.
                // With old extensions [10, 20, 30] and new [10, 30, 40], 20 is recorded as removed
                // with its old name and 40 as added with its new name.
                for (Long userDeletedId : oldIds) {
                    if (!newIds.contains(userDeletedId)) {
                        DBPairAddDeleteUser del = realm.createObject(DBPairAddDeleteUser.class);
                        // Extensions are stored formatted by AppUtil.formatAnnexLong with dashes
                        // removed, and each entry is dated with the chat's pushed date;
                        // getChatConversation shows them as contentType 3 and 2 entries.
                        del.realmSet$extension(AppUtil.formatAnnexLong(userDeletedId).replace("-", ""));
                        del.realmSet$name(oldNames.get(delPos));
                        del.realmSet$date(item.realmGet$date());
                        item.realmGet$deletedUsers().add(del);
                    }
                    delPos++;
                }
                // Add
                int addPos = 0;
                for (Long userAddId : newIds) {
                    if (!oldIds.contains(userAddId)) {
                        DBPairAddDeleteUser add = realm.createObject(DBPairAddDeleteUser.class);
                        add.realmSet$extension(AppUtil.formatAnnexLong(userAddId).replace("-", ""));
                        add.realmSet$name(newNames.get(addPos));
                        add.realmSet$date(item.realmGet$date());
                        item.realmGet$addedUsers().add(add);
                    }
                    addPos++;
                }
            }

            // We need store the sendedId to set this name as the title name of the chat.

            // Remove old participants
            item.clearParticipants();

            ChatUserModel senderUser = null;

            for (int i = 0; i < pushModel.newUsers.size(); i++) {
                ChatUserModel user = pushModel.newUsers.get(i);

                ChatUserModel cu = realm.where(ChatUserModel.class).equalTo("id", user.getId()).findFirst();
                if (cu == null) {
                    cu = realm.createObject(ChatUserModel.class, user.getId());
                }
                cu.setName(user.getName());
                cu.setExtension(user.getExtension());
                cu.setPhotoUrl(user.getPhotoUrl());
                cu.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
                cu.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());

                cu.realmSet$prefix(user.realmGet$prefix());

                cu.setPhoneNumber(user.getPhoneNumber());
                // The sender is captured from the rebuilt participants so that a one-to-one chat
                // can be named after them below.
                if (cu.getId().equals(pushModel.senderId)) {
                    senderUser = cu;
                }
                item.addParticipants(cu);
            }

            // A one-to-one chat takes the name of the sender of the notification
            if (isChat && senderUser != null) {
                item.setName(senderUser.getName());
            }

            realm.commitTransaction();
            realm.close();
        }
        return isGroupDeleted;
    }

    /**
     * Applies a broadcast update. It returns true only when the broadcast was not stored before
     * and is public; such a new row is left with status 3, the status that getThreadsInvitations
     * lists.
     */
    @Override
    public boolean pushUpdateBroadcast(PushModel pushModel, String userId) {
        boolean result = true;
        // Get Realm
        final Realm realm = Realm.getDefaultInstance();
        // Start transaction
        realm.beginTransaction();
        // Fetch broadcast by id.
        ChatModel broadcast = realm.where(ChatModel.class).equalTo("chatId", pushModel.newChat.realmGet$chatId()).findFirst();
        // Broadcast is not stored locally.
        // Then, create a new one and set basic values.
        if (broadcast == null) {
            // A new broadcast starts at status 3 with an empty summary and counter 0, and takes
            // the next counter id; an existing one keeps its status, and the result becomes false.
            broadcast = realm.createObject(ChatModel.class, pushModel.newChat.realmGet$chatId());
            broadcast.setStatus(3);
            // Notification information
            DBCounter itemCounter = realm.where(DBCounter.class).findFirst();
            int newId = itemCounter.getNotificationCounter();
            broadcast.realmSet$notificationId(newId);
            itemCounter.setNotificationCounter(newId + 1);

            broadcast.setDate(pushModel.newChat.realmGet$date());
            broadcast.setCounter(0);
            broadcast.setTypeLastMessage(0);
            broadcast.setLastMessage("");
        } else {
            result = false;
        }

        // Set broadcast values
        broadcast.realmSet$creatorId(pushModel.newChat.realmGet$creatorId());
        broadcast.setUserId(userId);
        broadcast.setType(3);
        broadcast.setName(pushModel.newChat.realmGet$name());
        broadcast.realmSet$activity(pushModel.newChat.realmGet$activity());
        broadcast.setPhoto(pushModel.newChat.realmGet$photo());
        broadcast.realmSet$mediumPhoto(pushModel.newChat.realmGet$mediumPhoto());
        broadcast.realmSet$thumbnailPhoto(pushModel.newChat.realmGet$thumbnailPhoto());

        // --- Is private
        broadcast.realmSet$isPublic(pushModel.newChat.realmGet$isPublic());
        // A private broadcast is forced to status 0 and reports false, whether or not it was new.
        if (!broadcast.realmGet$isPublic()) {
            broadcast.setStatus(0);
            result = false;
        }

        // -----PARTICIPANTS
        // Clear old list of participants
        broadcast.clearParticipants();
        // Add new participants list
        for (int i = 0; i < pushModel.newUsers.size(); i++) {
            ChatUserModel user = pushModel.newUsers.get(i);
            // Get local id user
            String ityId = user.getId();

            ChatUserModel u = realm.where(ChatUserModel.class).equalTo("id", ityId).findFirst();

            if (u == null) {
                u = realm.createObject(ChatUserModel.class, ityId);
            }
            u.setName(user.getName());
            u.setExtension(user.getExtension());
            u.setPhotoUrl(user.getPhotoUrl());
            u.realmSet$mediumPhoto(user.realmGet$mediumPhoto());
            u.realmSet$thumbnailPhoto(user.realmGet$thumbnailPhoto());

            u.setPhoneNumber(user.getPhoneNumber());

            u.realmSet$prefix(user.realmGet$prefix());

            // I have been accepted!
            if (userId.equals(ityId) && broadcast.getStatus() == 4) {
                broadcast.setStatus(0);
            }
            broadcast.addParticipants(u);
        }

        // -----REQUESTERS
        // Verify not null
        if (broadcast.realmGet$requesters() == null) {
            broadcast.realmSet$requesters(new RealmList<>());
        }
        // Clear old list information
        broadcast.clearRequestUsers();
        // Add new users
        for (int i = 0; i < pushModel.newRequesters.size(); i++) {
            ChatUserModel requester = pushModel.newRequesters.get(i);
            // Get local id user
            String ityId = requester.getId();

            ChatUserModel userSaved = realm.where(ChatUserModel.class).equalTo("id", ityId).findFirst();

            if (userSaved == null) {
                userSaved = realm.createObject(ChatUserModel.class, ityId);
            }

            userSaved.setName(requester.getName());
            userSaved.setExtension(requester.getExtension());
            userSaved.setPhotoUrl(requester.getPhotoUrl());

            userSaved.realmSet$mediumPhoto(requester.realmGet$mediumPhoto());
            userSaved.realmSet$thumbnailPhoto(requester.realmGet$thumbnailPhoto());

            userSaved.setPhoneNumber(requester.getPhoneNumber());
            userSaved.realmSet$prefix(requester.realmGet$prefix());

            broadcast.addRequestUser(userSaved);
        }
        realm.commitTransaction();
        realm.close();
        return result;
    }

    // Returns the id of the one-to-one chat updated with the user's data, or an empty string.
    @Override
    public String pushUpdateChatUser(ChatUserModel fromServerUser, String userId) {

        // Refreshes a known user's profile everywhere it is shown: the user row, the owner fields
        // of their messages, and the header of one one-to-one chat. It returns that chat's id, or
        // "" when the user is not stored or no such chat is found.
        Realm realm = Realm.getDefaultInstance();

        String broadCastId = "";

        ChatUserModel user = realm.where(ChatUserModel.class).equalTo("id", fromServerUser.getId()).findFirst();
        // An unknown user leaves the database untouched and returns ""; no row is created for
        // them.
        if (user != null) {
            realm.beginTransaction();

            user.setName(fromServerUser.getName());
            user.setExtension(fromServerUser.getExtension());

            user.realmSet$prefix(fromServerUser.realmGet$prefix());

            user.setPhoneNumber(fromServerUser.getPhoneNumber());

            // We set the normal photo (default) and possible medium and thumbnail versions too.
            user.setPhotoUrl(fromServerUser.getPhotoUrl());
            user.realmSet$mediumPhoto(fromServerUser.realmGet$mediumPhoto());
            user.realmSet$thumbnailPhoto(fromServerUser.realmGet$thumbnailPhoto());

            // Use name and photo if user is updated
            RealmResults<ChatMessageModel> messages = realm.where(ChatMessageModel.class).equalTo("extensionOwner", String.valueOf(fromServerUser.getExtension())).findAll();

            for (int i = 0; i < messages.size(); i++) {
                // Chat messages use the thumbnail photo version.
                messages.get(i).realmSet$imageUrlOwner(fromServerUser.realmGet$thumbnailPhoto());
                messages.get(i).realmSet$nameOwner(fromServerUser.getName());
            }

            // USED ONLY WITH CHAT
            ChatModel item = realm.where(ChatModel.class).equalTo("participants.id", fromServerUser.getId()).equalTo("type", 1).findFirst();

            if (item != null) {
                // The header is rewritten as soon as any participant other than userId is found;
                // the loop then breaks, so it runs at most once.
                for (int i = 0; i < item.realmGet$participants().size(); i++) {
                    ChatUserModel participants = item.realmGet$participants().get(i);
                    // I'm not be in list
                    if (!participants.getId().equals(userId)) {
                        // Set data
                        item.realmSet$name(fromServerUser.getName());
                        item.realmSet$photo(fromServerUser.getPhotoUrl());

                        item.realmSet$mediumPhoto(fromServerUser.realmGet$mediumPhoto());
                        item.realmSet$thumbnailPhoto(fromServerUser.realmGet$thumbnailPhoto());

                        broadCastId = item.realmGet$chatId();
                        break;
                    }
                }
            }
            realm.commitTransaction();
        }
        realm.close();
        return broadCastId;
    }

    // OPEN CHAT //
    @Override
    public BeanConversationChat getChatInfo(String userId, String chatId) {
        // Returns the chat header and the other participants, read without a transaction and
        // without marking anything as read. There is no null check, so the chat must exist; photos
        // are copied as stored, with no fallback to the main photo.
        BeanConversationChat dataChat = new BeanConversationChat();

        Realm realm = Realm.getDefaultInstance();

        final ChatModel item = realm.where(ChatModel.class)
                .equalTo("chatId", chatId)
                .findFirst();

        dataChat.name = item.realmGet$name();
        dataChat.type = item.realmGet$type();
        dataChat.photo = item.realmGet$photo();
        dataChat.thumbnailPhoto = item.realmGet$thumbnailPhoto();
        dataChat.mediumPhoto = item.realmGet$mediumPhoto();
        dataChat.thumbnailPhoto = item.realmGet$thumbnailPhoto();

        // Copy the other participants
        for (ChatUserModel u : item.realmGet$participants()) {
            // The caller's own id is skipped, so members lists only the other participants.
            if (!u.getId().equals(userId)) {

                ChatUserModel copy = new ChatUserModel();
                copy.setId(u.getId());
                copy.setExtension(u.getExtension());
                copy.setName(u.getName());
                copy.setPhotoUrl(u.getPhotoUrl());
                copy.realmSet$mediumPhoto(u.realmGet$mediumPhoto());
                copy.realmSet$thumbnailPhoto(u.realmGet$thumbnailPhoto());
                copy.realmSet$prefix(u.realmGet$prefix());
                copy.setPhoneNumber(u.getPhoneNumber());

                dataChat.members.add(copy);
            }
        }
        realm.close();

        return dataChat;
    }


    // Return the chat message object from messageId
    @Override
    public ChatMessageModel getChatMessage(String messageId) {
        // Returns a detached copy of the first message with this id, or null. The copy has its
        // date converted to the local zone and a null replyMessageId turned into "".
        ChatMessageModel copy = null;
        // Realm instance
        Realm realm = Realm.getDefaultInstance();
        // Get chat message from local
        ChatMessageModel item = realm.where(ChatMessageModel.class).equalTo("idMessage", messageId).findFirst();
        // Verify if item is not null
        if (item != null) {
            copy = new ChatMessageModel();
            copy.realmSet$idMessage(item.realmGet$idMessage());
            copy.realmSet$contentType(item.realmGet$contentType());
            copy.realmSet$content(item.realmGet$content());

            copy.realmSet$contentSizeOriginal(item.realmGet$contentSizeOriginal());
            copy.realmSet$date(TimeUtil.getTimeInMyZone(item.realmGet$date()));
            copy.realmSet$nameOwner(item.realmGet$nameOwner());
            copy.realmSet$extensionOwner(item.realmGet$extensionOwner());
            copy.realmSet$imageUrlOwner(item.realmGet$imageUrlOwner());

            copy.realmSet$replyMessageId((item.realmGet$replyMessageId() != null) ? item.realmGet$replyMessageId() : "");
            copy.setForward(item.getForward());
        }
        realm.close();
        return copy;
    }

    // Returns a copy of the first message stored in the chat.
    @Override
    public ChatMessageModel getChatMessage(String chatId, String imageOriginalPath) {
        // The first non-null entry in the chat's list order is returned, not the newest by date.
        // Its date is converted to the local zone, but replyMessageId is copied as stored, so it
        // may be null.
        ChatMessageModel copy = null;
        // Realm instance
        Realm realm = Realm.getDefaultInstance();
        // Get chat from local using its chatId
        ChatModel chatModel = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        // Verify if chat model is not null
        if (chatModel != null) {
            for (int i = 0; i < chatModel.realmGet$messages().size(); i++) {
                // Get message from the list
                ChatMessageModel item = chatModel.realmGet$messages().get(i);
                // Chat message is not null
                if (item != null) {
                    copy = new ChatMessageModel();
                    copy.realmSet$idMessage(item.realmGet$idMessage());
                    copy.realmSet$contentType(item.realmGet$contentType());
                    copy.realmSet$content(item.realmGet$content());

                    copy.realmSet$contentSizeOriginal(item.realmGet$contentSizeOriginal());
                    copy.realmSet$date(TimeUtil.getTimeInMyZone(item.realmGet$date()));
                    copy.realmSet$nameOwner(item.realmGet$nameOwner());
                    copy.realmSet$extensionOwner(item.realmGet$extensionOwner());
                    copy.realmSet$imageUrlOwner(item.realmGet$imageUrlOwner());

                    copy.realmSet$replyMessageId(item.realmGet$replyMessageId());
                    break;
                }
            }
        }
        realm.close();
        return copy;
    }

    // Return the newest messages of a chat not sent by the given extension, up to the unread counter.
    @Override
    public List<OutputUnreadedMessages> getNotificationUnreadedMessages(String chatId, String userExtension) {

        // Builds notification lines for unread messages from other users in a chat. A missing chat
        // returns an empty list.
        List<OutputUnreadedMessages> list = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();

        final ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (chat != null) {
            // The messages are filtered to exclude the caller's own extension and sorted newest
            // first, so the first entries are the most recent ones from other users.
            RealmResults<ChatMessageModel> messages = chat.realmGet$messages().where().notEqualTo("extensionOwner", userExtension).sort("date", Sort.DESCENDING).findAll();
            // The count is the smaller of the unread counter and the number found: a counter of 3
            // with 10 messages gives 3, and a counter of 5 with 2 messages gives 2. Dates are
            // passed on as stored.
            int count = (chat.realmGet$counter() < messages.size()) ? chat.realmGet$counter() : messages.size();

            for (int i = 0; i < count; i++) {
                ChatMessageModel item = messages.get(i);

                OutputUnreadedMessages nums = new OutputUnreadedMessages();
                nums.ownerName = item.realmGet$nameOwner();
                nums.ownerDate = item.realmGet$date();
                nums.ownerContentType = item.realmGet$contentType();
                nums.ownerContent = item.realmGet$content();
                nums.ownerPhoto = item.realmGet$imageUrlOwner();
                list.add(nums);
            }
        }
        realm.close();
        return list;
    }


    // Returns a copy of the given user among the chat's participants.
    @Override
    public ChatUserModel getChatUserInChat(String guestChatId, String myUserId) {

        // Returns a detached copy of the participant whose id is myUserId, or null when the chat
        // or the participant is missing.
        ChatUserModel copy = null;
        // Realm instance
        Realm realm = Realm.getDefaultInstance();
        // Get chat from local using its chatId
        ChatModel chatModel = realm.where(ChatModel.class).equalTo("chatId", guestChatId).findFirst();
        // Verify if chat model is not null
        if (chatModel != null) {
            final RealmList<ChatUserModel> items = chatModel.realmGet$participants();
            for (int i = 0; i < items.size(); i++) {
                // Get participant from the list
                ChatUserModel participant = items.get(i);
                // Participant is not null
                if (participant != null) {
                    // Participant is the requested user
                    if (participant.getId().equals(myUserId)) {
                        copy = new ChatUserModel();
                        copy.setId(participant.getId());
                        copy.setName(participant.getName());
                        copy.setExtension(participant.getExtension());

                        copy.realmSet$prefix(participant.realmGet$prefix());

                        copy.setPhoneNumber(participant.getPhoneNumber());
                        copy.setPhotoUrl(participant.getPhotoUrl());
                        copy.realmSet$mediumPhoto(participant.realmGet$mediumPhoto());
                        copy.realmSet$thumbnailPhoto(participant.realmGet$thumbnailPhoto());
                        // Break statement for
                        break;
                    }
                }
            }
        }
        realm.close();
        return copy;
    }

    @Override
    public boolean isChatSavedInLocal(String chatId) {
        // True when a chat with this id is stored, whatever its type, status or owning user.
        boolean isSaved = false;
        Realm realm = Realm.getDefaultInstance();
        final ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();

        if (chat != null) {
            if (chat.realmGet$chatId().equals(chatId)) {
                isSaved = true;
            }
        }
        realm.close();
        return isSaved;
    }

    /**
     * Rebuilds a PushModel from a stored chat: header, participants and, for broadcasts, activity,
     * visibility, creator, hashtags and requesters. If the chat is missing, the PushModel is
     * returned as its constructor left it.
     */
    @Override
    public PushModel getChatPushModel(String chatId) {
        PushModel pushModel = new PushModel();

        Realm realm = Realm.getDefaultInstance();

        final ChatModel item = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();

        if (item != null) {
            pushModel.newChat = new ChatModel();
            pushModel.newChat.realmSet$chatId(chatId);
            pushModel.newChat.realmSet$name(item.realmGet$name());
            pushModel.newChat.realmSet$type(item.realmGet$type());
            pushModel.newChat.realmSet$photo(item.realmGet$photo());
            // status is copied into newChat as well, so readers of this PushModel see whether the
            // chat is active or archived.
            pushModel.newChat.realmSet$status(item.realmGet$status());
            pushModel.newChat.realmSet$mediumPhoto(item.realmGet$mediumPhoto());
            pushModel.newChat.realmSet$thumbnailPhoto(item.realmGet$thumbnailPhoto());
            pushModel.newUsers = new ArrayList<>();

            // Copy participants
            for (int i = 0; i < item.realmGet$participants().size(); i++) {
                ChatUserModel u = item.realmGet$participants().get(i);

                ChatUserModel copy = new ChatUserModel();
                copy.setId(u.getId());
                copy.setName(u.getName());
                copy.setExtension(u.getExtension());

                copy.realmSet$prefix(u.realmGet$prefix());

                copy.setPhoneNumber(u.getPhoneNumber());
                copy.setPhotoUrl(u.getPhotoUrl());
                copy.realmSet$mediumPhoto(u.realmGet$mediumPhoto());
                copy.realmSet$thumbnailPhoto(u.realmGet$thumbnailPhoto());

                pushModel.newUsers.add(copy);
            }

            // This is a broadcast
            if (pushModel.newChat.realmGet$type() == 3) {
                pushModel.newChat.realmSet$activity(item.realmGet$activity());
                pushModel.newChat.realmSet$isPublic(item.realmGet$isPublic());
                pushModel.newChat.realmSet$creatorId(item.realmGet$creatorId());

                // Fill hashtags information
                pushModel.hashtags = new ArrayList<>();

                // A null hashtag list leaves pushModel.hashtags empty instead of throwing.
                if (item.realmGet$hashtags() != null) {
                    for (int i = 0; i < item.realmGet$hashtags().size(); i++) {
                        pushModel.hashtags.add(item.realmGet$hashtags().get(i).realmGet$text());
                    }
                }

                // Fill requesters information
                pushModel.newRequesters = new ArrayList<>();

                for (int i = 0; i < item.realmGet$requesters().size(); i++) {
                    ChatUserModel u = item.realmGet$requesters().get(i);

                    ChatUserModel copy = new ChatUserModel();
                    copy.setId(u.getId());
                    copy.setName(u.getName());
                    copy.setExtension(u.getExtension());
                    copy.realmSet$prefix(u.realmGet$prefix());

                    copy.setPhoneNumber(u.getPhoneNumber());
                    copy.setPhotoUrl(u.getPhotoUrl());
                    copy.realmSet$mediumPhoto(u.realmGet$mediumPhoto());
                    copy.realmSet$thumbnailPhoto(u.realmGet$thumbnailPhoto());

                    pushModel.newRequesters.add(copy);
                }
            }
        }
        realm.close();

        return pushModel;
    }


    // Return a list of ThreadsItem, it's empty if everything fails.
    @Override
    public List<ThreadsItem> getThreadsItems(String userId, boolean onlyHeader, int type) {

        // Get Realm instance
        final Realm realm = Realm.getDefaultInstance();
        // Create list for final result
        List<ThreadsItem> listItems = new ArrayList<>();
        // Get chat object
        RealmResults<ChatModel> chats;
        // Get channels, chats and broadcasts
        if (type == 0) {
            // Builds the thread list for a user from chats with status 0. A type of 0 takes every
            // kind, and any other value takes that type only. Each entry gets a last-message
            // summary unless onlyHeader is set, and the list is sorted before it is returned.
            chats = realm.where(ChatModel.class).equalTo("status", 0).equalTo("userId", userId).findAll();
        }
        // Get only the requested type
        else {
            chats = realm.where(ChatModel.class).equalTo("status", 0).equalTo("type", type).equalTo("userId", userId).findAll();
        }

        // Get threadsItem property for each chat or broadcast found in database.
        for (int i = 0; i < chats.size(); i++) {
            ChatModel chat = chats.get(i);
            ThreadsItem threadsItem = new ThreadsItem();
            threadsItem.id = chat.getChatId();
            // Types 1 to 3 are copied over; any other stored type leaves threadsItem.type at its
            // default.
            switch (chat.getType()) {
                case 1:
                    threadsItem.type = 1;
                    break;
                case 2:
                    threadsItem.type = 2;
                    break;
                case 3:
                    threadsItem.type = 3;
                    break;
            }
            threadsItem.title = chat.getName();
            threadsItem.photo = chat.getPhoto();
            threadsItem.photoMedium = chat.realmGet$mediumPhoto();
            threadsItem.photoThumbnail = chat.realmGet$thumbnailPhoto();

            // With onlyHeader, date, summary, counter, status and extension are left at their
            // defaults.
            if (!onlyHeader) {
                // Get the last message about chat or group from object.
                if (chat.realmGet$messages().isEmpty()) {
                    threadsItem.date = TimeUtil.getTimeInMyZone(chat.getDate());
                    threadsItem.lastMessage = chat.getLastMessage();
                    threadsItem.typeLastMessage = chat.getTypeLastMessage();
                } else {
                    // Last message info. It is just for checking type of the incoming message.
                    long lastMessageTime = 0;
                    String lastMessageContent = "";
                    int lastMessageType = 0;
                    // Group or chat.
                    if (chat.realmGet$type() == 1 || chat.realmGet$type() == 2) {
                        // Get last message about each chat or group.
                        RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");
                        // For chats and groups the newest message by date supplies the summary,
                        // with its date converted to the local zone.
                        if (!messages.isEmpty()) {
                            ChatMessageModel lastMessage = messages.get(messages.size() - 1);
                            lastMessageTime = TimeUtil.getTimeInMyZone(lastMessage.realmGet$date());
                            lastMessageType = lastMessage.realmGet$contentType();
                            lastMessageContent = lastMessage.realmGet$content();
                        } else {
                            threadsItem.date = TimeUtil.getTimeInMyZone(chat.getDate());
                            threadsItem.lastMessage = chat.getLastMessage();
                            threadsItem.typeLastMessage = chat.getTypeLastMessage();
                        }
                    }
                    // Broadcast: only the creator's messages count.
                    else {

                        // For broadcasts, only messages whose extensionOwner matches the creator's
                        // extension count. For example, creator "u1" with extension 1234 counts
                        // only messages owned by "1234"; with no such message, the summary stays
                        // at date 0, "" and type 0.
                        long creatorId = 0L;
                        for (int j = 0; j < chat.getParticipants().size(); j++) {
                            if (chat.getParticipants().get(j).getId().equals(chat.realmGet$creatorId())) {
                                creatorId = chat.getParticipants().get(j).getExtension();
                                break;
                            }
                        }

                        RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");
                        for (int j = 0; j < messages.size(); j++) {
                            ChatMessageModel message = messages.get(j);
                            if (message.realmGet$extensionOwner().equals(String.valueOf(creatorId))) {
                                if (message.realmGet$date() > lastMessageTime) {
                                    lastMessageContent = message.realmGet$content();
                                    lastMessageTime = TimeUtil.getTimeInMyZone(message.realmGet$date());
                                    lastMessageType = message.realmGet$contentType();
                                }
                            }
                        }
                    }
                    threadsItem.date = lastMessageTime;
                    threadsItem.lastMessage = lastMessageContent;
                    threadsItem.typeLastMessage = lastMessageType;
                }
                threadsItem.counter = chat.realmGet$counter();
                threadsItem.status = chat.getStatus();

                threadsItem.isNotificationEnabled = chat.realmGet$isNotificationsEnabled();

                // Get user extension if item is chat type.
                if (chat.realmGet$type() == 1) {
                    // Get participants information.
                    List<ChatUserModel> items = chat.getParticipantsIgnoreId(userId);
                    // No list participants information.
                    if (items.size() > 0) {
                        // The extension of the first participant other than userId, formatted by
                        // AppUtil.formatAnnexLong with dashes removed, is what identifies the
                        // other person in a one-to-one chat.
                        threadsItem.extension = AppUtil.formatAnnexLong(items.get(0).getExtension()).replace("-", "");
                    } else {
                        threadsItem.extension = "";
                    }
                } else {
                    threadsItem.extension = "";
                }
            }
            // Add threads item into list.
            listItems.add(threadsItem);
        }
        realm.close();
        // Sort chat and broadcast list by date
        Collections.sort(listItems);
        return listItems;
    }

    /**
     * Same thread-list logic as getThreadsItems with type 0, but the query keeps only types 1 and
     * 2. The beginGroup/or/endGroup bracket makes the type test a single condition ANDed with
     * status and userId.
     */
    @Override
    public List<ThreadsItem> getThreadsItemsOnlyChat(String userId, boolean onlyHeader) {
        Realm realm = Realm.getDefaultInstance();
        List<ThreadsItem> listItems = new ArrayList<>();

        RealmResults<ChatModel> chats = realm.where(ChatModel.class)
                .equalTo("status", 0)
                .beginGroup()
                .equalTo("type", 1)
                .or()
                .equalTo("type", 2)
                .endGroup()
                .equalTo("userId", userId)
                .findAll();

        for (int i = 0; i < chats.size(); i++) {

            ThreadsItem item = new ThreadsItem();

            ChatModel chat = chats.get(i);
            item.id = chat.getChatId();

            switch (chat.getType()) {
                case 1:
                    item.type = 1;
                    break;
                case 2:
                    item.type = 2;
                    break;
                case 3:
                    item.type = 3;
                    break;
            }

            item.title = chat.getName();
            item.photo = chat.getPhoto();
            item.photoMedium = chat.realmGet$mediumPhoto();
            item.photoThumbnail = chat.realmGet$thumbnailPhoto();

            // onlyHeader has the same effect as in getThreadsItems: only id, type, title and
            // photos are filled.
            if (!onlyHeader) {
                if (chat.realmGet$messages().isEmpty()) {
                    item.date = TimeUtil.getTimeInMyZone(chat.getDate());
                    item.lastMessage = chat.getLastMessage();
                    item.typeLastMessage = chat.getTypeLastMessage();
                } else {
                    long lastMsgDate = 0;
                    String lastMsgAttached = "";
                    int lastMsgType = 0;

                    // CHAT OR GROUP
                    if (chat.realmGet$type() == 1 || chat.realmGet$type() == 2) {

                        RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");

                        if (!messages.isEmpty()) {
                            ChatMessageModel message = messages.get(messages.size() - 1);
                            lastMsgDate = TimeUtil.getTimeInMyZone(message.realmGet$date());
                            lastMsgType = message.realmGet$contentType();
                            lastMsgAttached = message.realmGet$content();
                        } else {
                            item.date = TimeUtil.getTimeInMyZone(chat.getDate());
                            item.lastMessage = chat.getLastMessage();
                            item.typeLastMessage = chat.getTypeLastMessage();
                        }

                    } else {
                        // CHAT BROADCAST TYPE
                        long creatorId = 0L;
                        for (int j = 0; j < chat.getParticipants().size(); j++) {
                            if (chat.getParticipants().get(j).getId().equals(chat.realmGet$creatorId())) {
                                creatorId = chat.getParticipants().get(j).getExtension();
                                break;
                            }
                        }

                        RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");
                        for (int j = 0; j < messages.size(); j++) {
                            ChatMessageModel message = messages.get(j);
                            if (message.realmGet$extensionOwner().equals(String.valueOf(creatorId))) {
                                if (message.realmGet$date() > lastMsgDate) {
                                    lastMsgAttached = message.realmGet$content();
                                    lastMsgDate = TimeUtil.getTimeInMyZone(message.realmGet$date());
                                    lastMsgType = message.realmGet$contentType();
                                }
                            }
                        }
                    }

                    item.date = lastMsgDate;
                    item.lastMessage = lastMsgAttached;
                    item.typeLastMessage = lastMsgType;

                }

                item.counter = chat.realmGet$counter();
                item.status = chat.getStatus();

                item.isNotificationEnabled = chat.realmGet$isNotificationsEnabled();


                // Extension of the other participant of a one-to-one chat
                if (chat.realmGet$type() == 1) {
                    List<ChatUserModel> items = chat.getParticipantsIgnoreId(userId);
                    if (items.size() > 0) {
                        item.extension = AppUtil.formatAnnexLong(items.get(0).getExtension()).replace("-", "");
                    } else {
                        item.extension = "";
                    }
                } else {
                    // Not a one-to-one chat, so the extension is empty
                    item.extension = "";
                }
            }

            listItems.add(item);
        }
        realm.close();
        // Sort chat and broadcast list by date
        Collections.sort(listItems);
        return listItems;
    }


    /**
     * @return ThreadsItem. NULL si el chat no se encuentra o ha sido ARCHIVADO.
     */
    @Override
    public ThreadsItem getThreadsItem(String userId, String chatId) {
        // Builds one thread entry with the same summary rules as getThreadsItems, always including
        // the summary. It returns null when the chat is missing, not in status 0, or stored for
        // another user.
        Realm realm = Realm.getDefaultInstance();

        ThreadsItem item = null;

        final ChatModel chat = realm.where(ChatModel.class)
                .equalTo("status", 0)
                .equalTo("chatId", chatId)
                .equalTo("userId", userId)
                .findFirst();

        if (chat != null) {
            item = new ThreadsItem();
            item.id = chat.getChatId();

            switch (chat.getType()) {
                case 1:
                    item.type = 1;
                    break;
                case 2:
                    item.type = 2;
                    break;
                case 3:
                    item.type = 3;
                    break;
            }

            item.title = chat.getName();
            item.photo = chat.getPhoto();
            item.photoMedium = chat.realmGet$mediumPhoto();
            item.photoThumbnail = chat.realmGet$thumbnailPhoto();

            // A chat with no messages falls back to its stored summary, with the date converted to
            // the local zone.
            if (chat.realmGet$messages().isEmpty()) {
                item.date = TimeUtil.getTimeInMyZone(chat.getDate());
                item.lastMessage = chat.getLastMessage();
                item.typeLastMessage = chat.getTypeLastMessage();
            } else {
                long lastMsgDate = 0;
                String lastMsgAttached = "";
                int lastMsgType = 0;

                // CHAT OR GROUP
                if (chat.realmGet$type() == 1 || chat.realmGet$type() == 2) {

                    RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");

                    if (!messages.isEmpty()) {
                        ChatMessageModel message = messages.get(messages.size() - 1);
                        lastMsgDate = TimeUtil.getTimeInMyZone(message.realmGet$date());
                        lastMsgType = message.realmGet$contentType();
                        lastMsgAttached = message.realmGet$content();
                    } else {
                        item.date = TimeUtil.getTimeInMyZone(chat.getDate());
                        item.lastMessage = chat.getLastMessage();
                        item.typeLastMessage = chat.getTypeLastMessage();
                    }

                } else {
                    // CHAT BROADCAST TYPE
                    long creatorId = 0L;
                    for (int j = 0; j < chat.getParticipants().size(); j++) {
                        if (chat.getParticipants().get(j).getId().equals(chat.realmGet$creatorId())) {
                            creatorId = chat.getParticipants().get(j).getExtension();
                            break;
                        }
                    }

                    RealmResults<ChatMessageModel> messages = chat.getMessages().sort("date");
                    for (int j = 0; j < messages.size(); j++) {
                        ChatMessageModel message = messages.get(j);
                        if (message.realmGet$extensionOwner().equals(String.valueOf(creatorId))) {
                            if (message.realmGet$date() > lastMsgDate) {
                                lastMsgAttached = message.realmGet$content();
                                lastMsgDate = TimeUtil.getTimeInMyZone(message.realmGet$date());
                                lastMsgType = message.realmGet$contentType();
                            }
                        }
                    }
                }

                item.date = lastMsgDate;
                item.lastMessage = lastMsgAttached;
                item.typeLastMessage = lastMsgType;

            }

            item.counter = chat.realmGet$counter();
            item.status = chat.getStatus();
            item.isNotificationEnabled = chat.realmGet$isNotificationsEnabled();



            // Extension of the other participant of a one-to-one chat
            if (chat.realmGet$type() == 1) {
                // The extension of the first participant other than userId identifies the other
                // person in a one-to-one chat; an empty participant list gives "".
                List<ChatUserModel> items = chat.getParticipantsIgnoreId(userId);
                if (items.size() > 0) {
                    item.extension = AppUtil.formatAnnexLong(items.get(0).getExtension()).replace("-", "");
                } else {
                    item.extension = "";
                }
            } else {
                // Not a one-to-one chat, so the extension is empty
                item.extension = "";
            }
        }
        realm.close();
        return item;
    }

    // This method returns all broadcasts waiting for my approval
    @Override
    public List<ThreadsItem> getThreadsInvitations() {
        // Lists broadcasts (type 3) in status 3, the status pushUpdateBroadcast gives to a new
        // public broadcast. Unlike the other list methods, there is no userId filter.
        Realm realm = Realm.getDefaultInstance();
        List<ThreadsItem> listItems = new ArrayList<>();

        RealmResults<ChatModel> chats = realm.where(ChatModel.class).equalTo("type", 3).equalTo("status", 3).findAll();

        for (int i = 0; i < chats.size(); i++) {

            ThreadsItem item = new ThreadsItem();

            ChatModel chat = chats.get(i);
            item.id = chat.getChatId();

            switch (chat.getType()) {
                case 1:
                    item.type = 1;
                    break;
                case 2:
                    item.type = 2;
                    break;
                case 3:
                    item.type = 3;
                    break;
            }

            item.title = chat.getName();
            item.photo = chat.getPhoto();
            item.photoMedium = chat.realmGet$mediumPhoto();
            item.photoThumbnail = chat.realmGet$thumbnailPhoto();

            // The stored date is used as is, without the local-zone conversion applied in
            // getThreadsItems.
            item.date = chat.getDate();
            item.lastMessage = chat.getLastMessage();
            item.typeLastMessage = chat.getTypeLastMessage();

            item.counter = chat.realmGet$counter();
            item.status = chat.getStatus();
            // isNotificationEnabled is set to true whatever the chat's stored setting is.
            item.isNotificationEnabled = true;

            listItems.add(item);
        }
        realm.close();
        // Sort chat and broadcast list by date
        Collections.sort(listItems);
        return listItems;
    }


    // Returns copies of the participants of a chat of the given type, except the given user
    @Override
    public List<ChatUserModel> getUsersThreadsItem(String chatId, int chatType, String idUser) {
        // Returns copies of every participant except idUser, but only when a chat matches both
        // chatId and chatType; a type mismatch returns an empty list.
        List<ChatUserModel> listItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).equalTo("type", chatType).findFirst();

        if (chat != null) {
            // Copy the other participants
            for (ChatUserModel u : chat.realmGet$participants()) {
                if (!u.getId().equals(idUser)) {

                    ChatUserModel copy = new ChatUserModel();
                    copy.setId(u.getId());
                    copy.setExtension(u.getExtension());
                    copy.setName(u.getName());
                    copy.setPhotoUrl(u.getPhotoUrl());
                    copy.realmSet$mediumPhoto(u.realmGet$mediumPhoto());
                    copy.realmSet$thumbnailPhoto(u.realmGet$thumbnailPhoto());
                    copy.realmSet$prefix(u.realmGet$prefix());
                    copy.setPhoneNumber(u.getPhoneNumber());

                    listItems.add(copy);
                }
            }
        }
        realm.close();
        return listItems;
    }

    // This method is used when a user accept the invitation (to subscriber broadcast).
    @Override
    public void setInvitationStatusAccepted(String chatId) {
        // Realm instance
        Realm r = Realm.getDefaultInstance();
        // Begin transaction
        r.beginTransaction();
        // Chat and invitation information
        ChatModel i = r.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        // Verify if chat is not null and set it as active.
        if (i != null) {
            // Setting status 0 moves the chat out of getThreadsInvitations (which wants status 3)
            // and into the active thread lists.
            i.setStatus(0);
        }

        // The commit runs even when no chat matched, so a missing chat is a no-op.
        r.commitTransaction();
        r.close();
    }

    /**
     * Lists the user's archived threads, i.e. chats in status 1. Dates are used as stored, counter
     * is left at its default, and notifications are marked enabled regardless of the stored flag.
     */
    @Override
    public List<ThreadsItem> getThreadsArchiveds(String userId) {
        Realm realm = Realm.getDefaultInstance();
        List<ThreadsItem> listItems = new ArrayList<>();

        RealmResults<ChatModel> chats = realm.where(ChatModel.class).equalTo("status", 1).equalTo("userId", userId).findAll();

        for (int i = 0; i < chats.size(); i++) {

            ThreadsItem item = new ThreadsItem();

            ChatModel chat = chats.get(i);
            item.id = chat.getChatId();

            switch (chat.getType()) {
                case 1:
                    item.type = 1;
                    break;
                case 2:
                    item.type = 2;
                    break;
                case 3:
                    item.type = 3;
                    break;
            }

            item.title = chat.getName();
            item.photo = chat.getPhoto();
            item.photoMedium = chat.realmGet$mediumPhoto();
            item.photoThumbnail = chat.realmGet$thumbnailPhoto();

            item.date = chat.getDate();
            item.lastMessage = chat.getLastMessage();
            item.typeLastMessage = chat.getTypeLastMessage();

            item.status = chat.getStatus();
            item.isNotificationEnabled = true;

            // Set extension to item to open chat conversation.
            if (chat.realmGet$type() == 1) {
                List<ChatUserModel> items = chat.getParticipantsIgnoreId(userId);
                if (items.size() > 0) {
                    item.extension = AppUtil.formatAnnexLong(items.get(0).getExtension()).replace("-", "");
                } else {
                    item.extension = "";
                }
            } else {
                // Not a one-to-one chat, so the extension is empty
                item.extension = "";
            }

            listItems.add(item);
        }
        realm.close();
        // Sort chat and broadcast list by date
        Collections.sort(listItems);
        return listItems;
    }

    // This methods are used to set Notification Ids
    // Creates the notification counter and numbers the threads already stored.
    @Override
    public void prepareNotificationIdsThreads() {
        // Runs its body only while no DBCounter row exists, so repeat calls do nothing. On the
        // first run it creates the counter and numbers the stored chats in result order; for
        // example, 3 chats get ids 0, 1 and 2, and the counter ends at 3.
        Realm realm = Realm.getDefaultInstance();
        // This if is executed when the counterLocal does not exist, so implies that the first time we add chats
        if (realm.where(DBCounter.class).findAll().isEmpty()) {

            realm.beginTransaction();

            DBCounter item = realm.createObject(DBCounter.class);
            item.setNotificationCounter(0);

            RealmResults<ChatModel> chats = realm.where(ChatModel.class).findAll();
            if (!chats.isEmpty()) {
                for (int i = 0; i < chats.size(); i++) {
                    ChatModel chat = chats.get(i);
                    int newId = item.getNotificationCounter();
                    chat.realmSet$notificationId(newId);
                    // The counter is read and increased through the managed row on each pass, so
                    // the next chat sees the updated value inside the same transaction.
                    item.setNotificationCounter(newId + 1);
                }
            }

            realm.commitTransaction();
        }
        realm.close();
    }

    // Enables notifications for every stored chat.
    @Override
    public void prepareChatNotificationsEnabled() {
        // Turns notifications on for every stored chat, replacing any earlier per-chat choice;
        // with no chats, no transaction is opened.
        Realm realm = Realm.getDefaultInstance();

        RealmResults<ChatModel> chats = realm.where(ChatModel.class).findAll();
        if (!chats.isEmpty()) {
            realm.beginTransaction();
            for (int i = 0; i < chats.size(); i++) {
                chats.get(i).realmSet$isNotificationsEnabled(true);
            }
            realm.commitTransaction();
        }
        realm.close();
    }

    // Returns whether notifications are enabled for a chat; false if the chat is not stored.
    @Override
    public boolean getIsChatNotificationsEnabled(String chatId) {
        // Returns false both for a chat with notifications off and for a chat that is not stored.
        boolean isNotificationsEnabled;
        Realm realm = Realm.getDefaultInstance();
        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        isNotificationsEnabled = chat != null && chat.realmGet$isNotificationsEnabled();

        realm.close();
        return isNotificationsEnabled;
    }

    // Enables or disables notifications for a chat.
    // @param isNotificationsEnabled, a flag to tell to us if we enable or disable a chat (the sound of new msg)
    @Override
    public void setIsChatNotificationsEnabled(String chatId, boolean isNotificationsEnabled) {
        // A missing chat means no transaction is opened and nothing changes.
        Realm realm = Realm.getDefaultInstance();
        ChatModel chat = realm.where(ChatModel.class).equalTo("chatId", chatId).findFirst();
        if (chat != null) {
            realm.beginTransaction();
            chat.realmSet$isNotificationsEnabled(isNotificationsEnabled);
            realm.commitTransaction();
        }
        realm.close();
    }

    @Override
    public int getNotificationIdThreadsItem(String chatId) {
        // Returns 0 when no chat matches; 0 is also the first id prepareNotificationIdsThreads
        // hands out, so the result alone does not show whether the chat exists.
        int id = 0;
        Realm realm = Realm.getDefaultInstance();
        final ChatModel item = realm.where(ChatModel.class)
                .equalTo("chatId", chatId)
                .findFirst();

        if (item != null) {
            id = item.realmGet$notificationId();
        }
        realm.close();
        return id;
    }

    // Returns whether the given id is the creator of the broadcast.
    @Override
    public boolean isCreatorIdMeBroadcast(String broadcastId, String creatorId) {
        // Only a type 3 chat is considered; any other type is treated like a missing chat, whose
        // creator is taken as "". The comparison calls equals on the argument, so a null creatorId
        // throws.
        Realm realm = Realm.getDefaultInstance();
        // Make a query to ChatModels to find broadcast with broadcastId
        ChatModel chatGotten = realm.where(ChatModel.class).equalTo("chatId", broadcastId).equalTo("type", 3).findFirst();
        // chatGotten is not null so we can get its creatorId value.
        String creatorIdTarget = (chatGotten != null) ? chatGotten.realmGet$creatorId() : "";
        realm.close();
        // Compare the given creatorId with the stored one
        return creatorId.equals(creatorIdTarget);
    }

    // Number of messages waiting to be sent
    @Override
    public int getOfflineMessagesCount() {
        // Counts queued temp messages; deleteTempMessage and updateChatMessage bring this count
        // down once messages are sent.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DBTempMessage> items = realm.where(DBTempMessage.class).findAll();
        int count = items.size();
        realm.close();
        return count;
    }

    /**
     * Counts the petitions stored by addPetitionService that have not yet been removed by
     * deletePetitionService.
     */
    @Override
    public int getPetitionServiceCount() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DBPetitionServiceModel> items = realm.where(DBPetitionServiceModel.class).findAll();
        int count = items.size();
        realm.close();
        return count;
    }

    /**
     * Inserts the mass channel message as a new row; getChannelMassiveModels reads it back and
     * deleteAllChannelMassiveMessages clears it.
     */
    @Override
    public void addPushMassiveChannel(ChannelMassiveMessageModel massiveMessage) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        realm.copyToRealm(massiveMessage);

        realm.commitTransaction();
        realm.close();
    }

    // Get all massive message from push
    @Override
    public List<ChannelMassiveMessageModel> getChannelMassiveModels() {
        // Returns detached copies of every mass channel message, with dates converted to the local
        // zone and the text chosen for the device language.
        List<ChannelMassiveMessageModel> copies = new ArrayList<>();
        // Instance
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ChannelMassiveMessageModel> items = realm.where(ChannelMassiveMessageModel.class).findAll();
        for (int i = 0; i < items.size(); i++) {
            ChannelMassiveMessageModel item = items.get(i);
            if (item != null) {
                ChannelMassiveMessageModel copy = new ChannelMassiveMessageModel();
                copy.realmSet$date(TimeUtil.getTimeInMyZone(item.realmGet$date()));
                copy.realmSet$externalLink(item.realmGet$externalLink());
                // Set message according to right language
                copy.realmSet$message(item.realmGet$message());
                // The default message is replaced by the first alternative whose language code
                // passes AppUtil.isLanguageCorrect; when none passes, the default text stays.
                for (int j = 0; j < item.realmGet$otherLanguages().size(); j++) {
                    if (AppUtil.isLanguageCorrect(item.realmGet$otherLanguages().get(j).realmGet$first())) {
                        copy.realmSet$message(item.realmGet$otherLanguages().get(j).realmGet$second());
                        break;
                    }
                }
                // Adding massive message item in list
                copies.add(copy);
            }
        }
        // Close
        realm.close();
        // Return list of copies
        return copies;
    }

    // Delete all massive messages from db.
    @Override
    public void deleteAllChannelMassiveMessages() {
        // realm.delete with a class removes every row of that type in one call, inside the
        // transaction.
        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(ChannelMassiveMessageModel.class);
        realm.commitTransaction();
        realm.close();
    }

}
