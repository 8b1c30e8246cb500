/*
 * Plain holder with public mutable fields that the code reading a stored broadcast fills in. Every
 * field starts as an empty string, true or an empty list, so an unfilled instance gives readers no
 * nulls.
 */
package com.alretix.core.model.beans;

import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatString;
import com.alretix.core.model.ChatUserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored broadcast with its messages split into the creator's and everybody else's.
 */
public class BeanConversationBroadcast {
    public String name = "";
    public String activity = "";
    public String photo = "";
    public String photoMedium = "";
    public String photoThumbnail = "";
    public String creatorId = "";
    /**
     * Starts as true and stays public until the stored value is copied in.
     */
    public boolean isPublic = true;
    public List<ChatMessageModel> ownerMessages = new ArrayList<>();
    public List<ChatMessageModel> comentaries = new ArrayList<>();
    public List<ChatUserModel> members = new ArrayList<>();
    public List<ChatUserModel> requests = new ArrayList<>();
    public List<ChatString> hashtags = new ArrayList<>();
}
