package com.alretix.core.model.beans.salidas;

/**
 * One queued message that was sent: its chat, the temporary id and the server's id.
 */
public class OutputOfflineMessage {
    public String threadsItemId;
    public String oldMessageId;
    public String newMessageId;
}
