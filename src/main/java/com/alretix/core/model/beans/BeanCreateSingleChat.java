package com.alretix.core.model.beans;

/**
 * Result of opening a single chat with a user: the chat id, whether that chat already existed,
 * and an error text (empty on success).
 */
public class BeanCreateSingleChat {
    private String error = "";
    private String chatId = "";
    private boolean isPreviousChat = false;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isPreviousChat() {
        return isPreviousChat;
    }

    public void setPreviousChat(boolean previousChat) {
        isPreviousChat = previousChat;
    }
}
