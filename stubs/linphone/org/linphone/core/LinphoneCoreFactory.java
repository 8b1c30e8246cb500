package org.linphone.core;

import android.content.Context;

/** Stand-in for Linphone's LinphoneCoreFactory (old org.linphone.core API). */
public class LinphoneCoreFactory {

    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) {
        return new LinphoneCore(listener);
    }

    public LinphoneAuthInfo createAuthInfo(String userName, String password, String realm, String domain) {
        // Realm and domain are ignored in this stub, while Linphone keeps both in the auth info.
        return new LinphoneAuthInfo(userName, password);
    }

    public LinphoneAddress createLinphoneAddress(String address) {
        return new LinphoneAddress(address);
    }

    public void setDebugMode(boolean enable, String tag) {
        // No native log to switch.
    }
}
