/*
 * Tells other parts of the app that inbox items, chat and broadcast conversations, messages, call
 * history, mass notifications or login state have changed. Every static method builds an Intent
 * with a fixed action string, limits it to the caller's own package, attaches any extras under
 * fixed key names, and hands it to Context.sendBroadcast. The methods share no state, so they can
 * be called in any order. Receivers must match both the action string and the extra keys used
 * here, so renaming either on one side alone stops delivery or loses data.
 */
package com.alretix.gui.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A utility class for sending broadcasts (and building the intent).
 * Assume the sender knows the receiver.
 */

public class Broadcaster {

    public static void inboxUpdated(final Context context, final String localUIThreadsConversationItemId)
    {
        Intent broadcastIntent = new Intent("actionInboxItemUpdated");
        // setPackage restricts delivery to receivers inside this app's package, and every method
        // here repeats it before sending.
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        // The key "paramUiThreadsItemId" is reused by the inbox, chat and broadcast-conversation
        // methods, so one receiver can read the item id under the same key whichever action
        // arrived.
        extras.putString("paramUiThreadsItemId", localUIThreadsConversationItemId);
        broadcastIntent.putExtras(extras);
        // sendBroadcast is asynchronous: it returns before any receiver runs, and the caller gets
        // no result or acknowledgement.
        context.sendBroadcast(broadcastIntent);
    }

    public static void inboxRemoved(final Context context, final String localUIThreadsConversationItemId)
    {
        Intent broadcastIntent = new Intent("actionInboxItemRemoved");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", localUIThreadsConversationItemId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void broadcastMessageInserted(final Context context, final String broadcastItemId, final String messageId, final String messageSectionId)
    {
        Intent broadcastIntent = new Intent("actionBroadMessageInserted");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        // Unlike the chat methods, this one sends the item, message and section ids under three
        // separate "extra.alretix.PUSH_MESSAGE_DATA_" keys, ending in BID, MID and SID.
        extras.putString("extra.alretix.PUSH_MESSAGE_DATA_BID", broadcastItemId);
        extras.putString("extra.alretix.PUSH_MESSAGE_DATA_MID", messageId);
        extras.putString("extra.alretix.PUSH_MESSAGE_DATA_SID", messageSectionId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void broadcastRemoved(final Context context, final String broadcastItemId)
    {
        Intent broadcastIntent = new Intent("actionBroadConvRemoved");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", broadcastItemId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void broadcastUpdated(final Context context, final String broadcastItemId)
    {
        // The action string is the same one chatUpdated sends, and the id sits under the same key.
        // A receiver cannot tell these two calls apart from the intent alone.
        Intent broadcastIntent = new Intent("actionChatConvUpdated");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", broadcastItemId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a typing notification carrying the given contact id.
     * @param itemContactId contact id sent as the push message data
     */
    public static void chatIsTyping(final Context context, final String itemContactId)
    {
        Intent broadcastIntent = new Intent("com.alretix.gui.ACTION_PUSH_IS_TYPING");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        // The contact id uses the unsuffixed PUSH_MESSAGE_DATA key, not the BID/MID/SID keys used
        // for inserted broadcast messages.
        extras.putString("extra.alretix.PUSH_MESSAGE_DATA", itemContactId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void chatUpdated(final Context context, final String chatItemId)
    {
        Intent broadcastIntent = new Intent("actionChatConvUpdated");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", chatItemId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void chatRemoved(final Context context, final String chatItemId)
    {
        Intent broadcastIntent = new Intent("actionChatConvRemoved");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", chatItemId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void chatMessageInserted(final Context context, final String chatItemId, final String messageId)
    {
        Intent broadcastIntent = new Intent("actionChatMessageInserted");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", chatItemId);
        // The new message id goes under "paramUiThreadsItemNewMessageId", the same key
        // chatMessageUpdated uses for its replacement id, so one reader of that key serves both
        // actions.
        extras.putString("paramUiThreadsItemNewMessageId", messageId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void chatMessageUpdated(final Context context, final String chatItemId, final String oldMessageId, final String newMessageId)
    {
        Intent broadcastIntent = new Intent("actionChatMessageUpdated");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", chatItemId);
        // The old and new message ids travel under separate keys, and both sit beside the
        // conversation id.
        extras.putString("paramUiThreadsItemOldMessageId", oldMessageId);
        extras.putString("paramUiThreadsItemNewMessageId", newMessageId);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void chatMessageDeleted(final Context context, final String chatItemId, final String oldMessageId, final boolean delLogic)
    {
        Intent broadcastIntent = new Intent("actionChatMessageDeleted");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("paramUiThreadsItemId", chatItemId);
        extras.putString("paramUiThreadsItemOldMessageId", oldMessageId);
        // A receiver reading this flag with Bundle.getBoolean and no default gets false if the key
        // is absent, so the flag must be set here for true to arrive.
        extras.putBoolean("paramUiThreadsItemDelLogic", delLogic);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void notifyCallHistoryNewItem(final Context context)
    {
        Intent broadcastIntent = new Intent("com.alretix.gui.ACTION_LOCAL_NEW_CALL_HISTORY");
        broadcastIntent.setPackage(context.getPackageName());
        // An empty Bundle is attached, so the intent carries no data beyond its action.
        // notifyNewMassiveNotification skips the Bundle entirely, with the same effect.
        Bundle extras = new Bundle();
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

    public static void notifyNewMassiveNotification(Context context) {
        Intent broadcastIntent = new Intent("com.alretix.gui.ACTION_LOCAL_NEW_MASS_NOTIF");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
    }

    public static void notifyForceGoToLogin(Context context)
    {
        // The action string has no package-style prefix, and setPackage on the next line still
        // keeps delivery inside this app.
        Intent broadcastIntent = new Intent("forceGoToLogin");
        broadcastIntent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }

}
