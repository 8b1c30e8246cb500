/*
 * Each test makes a one-to-one chat between ME (extension 101) and one other user through
 * createChat, then drives LogicDatabaseRealm the way the app would: adding messages directly or by
 * push, deleting them, renaming a participant and queuing offline messages. Results are read back
 * through the same object. The static helpers user, message and push only fill model fields;
 * nothing is stored until a database call takes them. setUp runs before every test, so each test
 * works on a newly made LogicDatabaseRealm.
 */
package com.alretix.core.model.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.DBTempMessage;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.beans.BeanConversationChat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chats, messages, unread counters and queued messages through LogicDatabaseRealm. The store may
 * outlive a test, so each test uses its own chat and user ids.
 */
@RunWith(RobolectricTestRunner.class)
public class LogicDatabaseRealmTest {

    /**
     * Id of the device's own user; createChat and push always add it with extension 101, the value
     * passed as the first argument of pushAddChatMessageChat and getNotificationUnreadedMessages.
     */
    private static final String ME = "me";

    private LogicDatabaseRealm database;

    @Before
    public void setUp() {
        // Repeated before every test, but the stored data itself may remain from earlier tests, so
        // no assertion below relies on the store being empty.
        RealmDatabase.init(RuntimeEnvironment.getApplication());
        database = LogicDatabaseRealm.newInstance();
        database.prepareNotificationIdsThreads();
    }

    @Test
    public void chatWithParticipantsAndMessagesIsReadBack() {
        createChat("chat-1", user("ana-1", 102, "Ana"));
        database.addChatMessage(ME, "chat-1", message("m1-1", 1000L, "101", "hello"));
        database.addChatMessage(ME, "chat-1", message("m1-2", 2000L, "102", "hi Ana"));

        BeanConversationChat conversation = database.getChatConversation(ME, "chat-1", false);

        // A one-to-one chat takes the other participant's name.
        assertEquals("Ana", conversation.name);
        // Two users were passed to createChat, yet only the other participant is listed as a
        // member; ME is not.
        assertEquals(1, conversation.members.size());
        assertEquals("ana-1", conversation.members.get(0).getId());
        // Messages come back in date order, 1000 before 2000.
        assertEquals(Arrays.asList("hello", "hi Ana"), contents(conversation.messages));
        assertEquals("hi Ana", database.getChatMessage("m1-2").realmGet$content());
    }

    @Test
    public void chatIsFoundByParticipantId() {
        createChat("chat-2", user("bob-2", 202, "Bob"));

        ChatUserModel renamed = user("bob-2", 202, "Robert");
        // The renamed copy has the same id as the stored participant; the call finds the chat
        // holding that id, returns its id, and the new name shows in both the chat info and the
        // chat's user record.
        String chatId = database.pushUpdateChatUser(renamed, ME);

        assertEquals("chat-2", chatId);
        assertEquals("Robert", database.getChatInfo(ME, "chat-2").name);
        assertEquals("Robert", database.getChatUserInChat("chat-2", "bob-2").getName());
    }

    @Test
    public void deletedMessageIsGone() {
        createChat("chat-3", user("eve-3", 302, "Eve"));
        database.addChatMessage(ME, "chat-3", message("m3-1", 1000L, "101", "first"));
        database.addChatMessage(ME, "chat-3", message("m3-2", 2000L, "302", "second"));

        database.deleteChatMessage(ME, "chat-3", "m3-2", false);

        assertEquals(Arrays.asList("first"), contents(database.getChatConversation(ME, "chat-3", false).messages));
        assertNull(database.getChatMessage("m3-2"));
        // Once the newer message is deleted, the thread's last message falls back to the older one
        // that remains.
        assertEquals("first", database.getThreadsItem(ME, "chat-3").lastMessage);
    }

    @Test
    public void unreadCounterIsRaisedByPushesAndCleared() {
        ChatUserModel dan = user("dan-4", 402, "Dan");
        createChat("chat-4", dan);
        database.addChatMessage(ME, "chat-4", message("m4-1", 1000L, "101", "mine"));

        // Each push from Dan (extension 402) returns true when it stores a new message.
        assertTrue(database.pushAddChatMessageChat("101", ME, push("chat-4", dan, message("m4-2", 2000L, "402", "one"))));
        assertTrue(database.pushAddChatMessageChat("101", ME, push("chat-4", dan, message("m4-3", 3000L, "402", "two"))));
        // The same message again is not stored twice.
        assertFalse(database.pushAddChatMessageChat("101", ME, push("chat-4", dan, message("m4-3", 3000L, "402", "two"))));

        // The counter is 2, from m4-2 and m4-3; neither the repeated m4-3 nor m4-1, which was
        // added directly, raises it.
        assertEquals(2, database.getThreadsItem(ME, "chat-4").counter);
        assertEquals(2, database.getNotificationUnreadedMessages("chat-4", "101").size());

        // Returns true when it resets a counter above zero and false when the counter is already
        // zero, as the second call shows.
        assertTrue(database.clearChatCounter("chat-4"));
        assertEquals(0, database.getThreadsItem(ME, "chat-4").counter);
        assertFalse(database.clearChatCounter("chat-4"));
    }

    @Test
    public void queuedMessageIsStoredAndRemoved() {
        // Counted first because queued messages from earlier tests may still be stored; later
        // counts are compared with this baseline.
        int before = database.getOfflineMessagesCount();
        DBTempMessage queued = new DBTempMessage();
        queued.chatId = "chat-5";
        queued.date = 5000L;
        queued.content = "pending";

        database.addTempMessage(queued);
        // Only the date is set on this copy, yet it is still recognised as the message already
        // queued.
        DBTempMessage again = new DBTempMessage();
        again.date = 5000L;
        // A message with the same date is already queued, so it is not added again.
        database.fixPossibleLostEnqueued(again);

        assertEquals(before + 1, database.getOfflineMessagesCount());
        List<String> pending = new ArrayList<>();
        for (DBTempMessage message : database.getAllTempMessages()) {
            pending.add(message.realmGet$chatId() + ":" + message.realmGet$content());
        }
        assertTrue(pending.contains("chat-5:pending"));

        // Queued messages are removed by date, which brings the count back to the baseline.
        database.deleteTempMessage(5000L);
        assertEquals(before, database.getOfflineMessagesCount());
    }

    /**
     * Stores a single-type chat whose participants are ME (extension 101) and other.
     */
    private void createChat(String chatId, ChatUserModel other) {
        ChatModel chat = new ChatModel();
        chat.setChatId(chatId);
        chat.setType(ChatModel.TYPE_CHAT_SINGLE);
        database.createChatFromCreate(ME, chat, Arrays.asList(user(ME, 101, "Me"), other), "");
    }

    private static ChatUserModel user(String id, long extension, String name) {
        ChatUserModel user = new ChatUserModel();
        user.setId(id);
        user.setExtension(extension);
        user.setName(name);
        return user;
    }

    private static ChatMessageModel message(String id, long date, String extensionOwner, String content) {
        ChatMessageModel message = new ChatMessageModel();
        message.realmSet$idMessage(id);
        message.realmSet$date(date);
        message.realmSet$extensionOwner(extensionOwner);
        message.realmSet$content(content);
        return message;
    }

    /**
     * Builds a push carrying the chat id, the sender's id, the new message and both participants.
     */
    private static PushModel push(String chatId, ChatUserModel sender, ChatMessageModel message) {
        PushModel push = new PushModel();
        push.senderId = sender.getId();
        push.newChat = new ChatModel();
        push.newChat.setChatId(chatId);
        push.newMessage = message;
        push.newUsers = Arrays.asList(user(ME, 101, "Me"), sender);
        return push;
    }

    /**
     * Reduces messages to their content strings in list order, so lists can be compared with
     * assertEquals.
     */
    private static List<String> contents(List<ChatMessageModel> messages) {
        List<String> contents = new ArrayList<>();
        for (ChatMessageModel message : messages) {
            contents.add(message.realmGet$content());
        }
        return contents;
    }
}
