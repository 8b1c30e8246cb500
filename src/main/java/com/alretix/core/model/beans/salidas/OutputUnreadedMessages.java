package com.alretix.core.model.beans.salidas;

/**
 * One unread message as a chat notification shows it.
 */
public class OutputUnreadedMessages {
    public String ownerName;
    public long ownerDate;
    public int ownerContentType;
    public String ownerContent;
    public String ownerPhoto;
}
