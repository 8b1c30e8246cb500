/*
 * Holds data carried by push notifications: a new chat, message, users, requesters and hashtags,
 * plus nested holders for typing and user-update pushes. parseIsTypingFromPush builds an
 * IsTypingPush from a JSON payload through Mapper lookups that each pass a default value.
 */
package com.alretix.core.model;

import com.google.gson.JsonObject;
import com.alretix.util.Mapper;

import java.util.List;

public class PushModel {
    public String senderId;
    public ChatModel newChat;
    public ChatMessageModel newMessage;
    public List<ChatUserModel> newUsers;
    public List<ChatUserModel> newRequesters;
    public List<String> hashtags;
    public boolean isBroadcastPush = false;

    public static class IsTypingPush {
        public String chatId;
        public String userName;
        public String senderUserId;
        public boolean isTyping;
    }

    public static class UpdateUserPush {
        public ChatUserModel user;
        public String singleChatId;
    }

    public static final int CALL_INCOMING_AUDIO = 0;
    public static final int CALL_INCOMING_VIDEO = 1;

    public static IsTypingPush parseIsTypingFromPush(JsonObject data) {
        IsTypingPush isTypingPush = new IsTypingPush();
        isTypingPush.chatId = Mapper.getJsonString(data.get("chat_id"), "");

        // The sender's name and id come from the nested user_typing object, not from the top level
        // of the payload.
        JsonObject userTyping = Mapper.getJsonObject(data.get("user_typing"));

        isTypingPush.userName = Mapper.getJsonString(userTyping.get("name"), "");
        isTypingPush.senderUserId = Mapper.getJsonString(userTyping.get("_id"), "");

        // is_typing is read from the top-level payload, with false passed as the default.
        isTypingPush.isTyping = Mapper.getJsonBoolean(data.get("is_typing"), false);

        return isTypingPush;
    }
}
