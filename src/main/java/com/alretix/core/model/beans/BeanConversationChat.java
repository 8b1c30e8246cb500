package com.alretix.core.model.beans;

import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatUserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored chat with its other members and messages. type stays -1 when the chat is not found.
 */
public class BeanConversationChat {
    public String name = "";
    public int type = -1;
    public String photo = "";
    public String mediumPhoto = "";
    public String thumbnailPhoto = "";
    public int notificationId = 0;
    public List<ChatUserModel> members = new ArrayList<>();
    public List<ChatMessageModel> messages = new ArrayList<>();
}
