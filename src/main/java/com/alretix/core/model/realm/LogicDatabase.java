/*
 * Declares the contract for the app's local store: applying push updates, contacts and countries,
 * chat and broadcast threads, messages, temporary messages, queued petition-service records,
 * massive channel messages and notification settings. Callers depend only on these signatures, and
 * an implementation decides how the data is kept. Most records are looked up by string ids, passed
 * as chatId, threadId or source depending on the method. Temporary messages, petition records and
 * updateChatMessage use long ids instead.
 */
package com.alretix.core.model.realm;

import com.alretix.core.model.ChannelMassiveMessageModel;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.DBPetitionServiceModel;
import com.alretix.core.model.DBTempMessage;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.beans.BeanConversationBroadcast;
import com.alretix.core.model.beans.BeanConversationChat;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.core.model.beans.salidas.OutputSyncContactItem;
import com.alretix.core.model.beans.salidas.OutputUnreadedMessages;
import com.alretix.gui.entity.ThreadsItem;

import java.util.List;

public interface LogicDatabase {


    /**
     * The push update methods return a boolean, while pushUpdateChatUser returns a String; what
     * each result means is left to the implementation.
     */
    boolean pushUpdateBroadcast(PushModel pushModel, String chatId);

    boolean pushUpdateChatGroup(PushModel pushModel, String chatId);

    /**
     * Three add variants share one parameter list (chatId, chatType, push), so the caller picks
     * the variant; the signature alone does not choose between chat and broadcast handling.
     */
    boolean pushAddChatMessage(String chatId, String chatType, PushModel push);

    boolean pushAddChatMesageBroadcast(String chatId, String chatType, PushModel push);

    boolean pushAddChatMessageChat(String chatId, String chatType, PushModel push);

    String pushUpdateChatUser(ChatUserModel user, String chatId);

    //region ContactModel CRUD
    void createOrUpdateContacts(List<ContactModel> data);

    List<BeanCountry> getCountries(String prefix);

    void saveCountries(List<BeanCountry> countries);

    BeanCountry getCountryByMcc(String mcc);

    BeanCountry getCountryByPrefix(String prefix);

    BeanCountry getCountryById(String id);
    //endregion


    void updateSyncContacts(List<OutputSyncContactItem> data);

    //region ChatModel CRUD

    List<ThreadsItem> getThreadsItems(String myId, boolean getLess, int archived);

    /**
     * Unlike getThreadsItems, this variant has no archived filter and takes only myId and getLess.
     */
    List<ThreadsItem> getThreadsItemsOnlyChat(String myId, boolean getLess);

    ThreadsItem getThreadsItem(String threadId, String myId);

    List<ThreadsItem> getThreadsArchiveds(String myId);

    List<ThreadsItem> getThreadsInvitations();

    void setInvitationStatusAccepted(String threadId);

    BeanConversationChat getChatConversation(String threadId, String messageId, boolean showAllUnreadMessages);

    BeanConversationChat getChatConversationForSchedule(String chatId, String messageId);

    BeanConversationChat getChatInfo(String chatId, String messageId);

    /**
     * Identifies the message by a long, whereas the getChatMessage overloads take String ids, so
     * callers must hold the matching id type.
     */
    void updateChatMessage(long messageId, ChatMessageModel item);

    void deleteChatMessage(String chatId, String messageId, String fromId, boolean forALL);

    void createChatFromCreate(String threadId, ChatModel chat, List<ChatUserModel> users, String userId);

    void archiveChatBroadcast(String threadId);

    void unarchiveChatBroadcast(String threadId);

    void deleteChatBroadcast(String threadId);

    void updateChatMessageOriginalContent(String chatId, String trackingId);
    //endregion

    //region ChatUserModel CRUD

    List<ChatUserModel> getUsersThreadsItem(String threadId, int active, String myId);

    ChatUserModel getChatUserInChat(String userId, String messageId);

    //endregion

    //region ChatMessageModel CRUD

    ChatMessageModel getChatMessage(String lastMessageIdOne);

    ChatMessageModel getChatMessage(String chatId, String msgId);

    List<DBTempMessage> getAllTempMessages();

    /**
     * Temporary messages are added as whole objects but removed by long id, and
     * fixPossibleLostEnqueued takes one back as an object.
     */
    void addTempMessage(DBTempMessage model);

    void deleteTempMessage(long idToDelete);

    void addChatMessage(String memberId, String source, ChatMessageModel message);

    void addBroadcastMessage(String chatId, String memberId, ChatMessageModel message);

    List<OutputUnreadedMessages> getNotificationUnreadedMessages(String source, String memberId);

    void fixPossibleLostEnqueued(DBTempMessage tempMessage);
    //endregion

    String createBroadcastFromSuscribe(String broadcastId, String name, String department, List<String> categories, boolean isPublic, String imageId, String password, String source, long modified, String statusDesc, String status, List<ChatUserModel> users);

    /**
     * Unlike createBroadcastFromSuscribe above, which returns a String, this method returns
     * nothing to the caller.
     */
    void createBroadcastFromCreate(String broadcastId, String name, String description, List<String> di, boolean isPublic, String imageId, long modified, String me, String userId, List<ChatUserModel> chatUsers);

    void deletePetitionService(long id);

    void addPushMassiveChannel(ChannelMassiveMessageModel item);

    void deleteAllChannelMassiveMessages();


    List<ChannelMassiveMessageModel> getChannelMassiveModels();

    /**
     * Petition-service records can be added, counted, listed and deleted by their long id.
     */
    void addPetitionService(DBPetitionServiceModel item);

    int getPetitionServiceCount();

    List<DBPetitionServiceModel> getPetitions();

    boolean isChatSavedInLocal(String source);

    boolean clearChatCounter(String source);

	BeanConversationBroadcast getBroadcastConversation(String source, String messageId, String creatorId);

	BeanConversationBroadcast getBroadcastConversationForEdit(String source, String messageId);

	boolean isUserSuscribedToBroadcast(String source, String userId);

	boolean isBroadcastSaved(String source, String creatorId);

	boolean isBroadcastStatusActive(String source, String userId);

	void setIsChatNotificationsEnabled(String source, boolean isEnabled);

	boolean getIsChatNotificationsEnabled(String chatId);

	boolean isCreatorIdMeBroadcast(String chatId, String creatorId);

	/**
	 * This method and prepareNotificationIdsThreads take no arguments and return nothing, so they
	 * act only on data already in the store.
	 */
	void prepareChatNotificationsEnabled();

	int getNotificationIdThreadsItem(String chatId);

	PushModel getChatPushModel(String chatId);

    void prepareNotificationIdsThreads();

    int getOfflineMessagesCount();
}
