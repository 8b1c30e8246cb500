/*
 * Wraps one string as a Realm object so it can sit in a RealmList, as likes and hashtags do.
 * createCopy makes a standalone object with the same text.
 */
package com.alretix.core.model;

import io.realm.RealmObject;
import io.realm.com_alretix_core_model_ChatStringRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ChatString extends RealmObject implements com_alretix_core_model_ChatStringRealmProxyInterface {
    /**
     * Equals the field name text.
     */
    public static final String TEXT = "text";
    public String text;

    /**
     * Sets no default, so text stays null until realmSet$text is called.
     */
    public ChatString() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public ChatString createCopy() {
        // The copy is made with new, so it is unmanaged and shares only the string reference with
        // the source.
        ChatString chatString = new ChatString();
        chatString.realmSet$text(realmGet$text());

        return chatString;
    }


    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public void realmSet$text(String value) {
        text = value;
    }
}
