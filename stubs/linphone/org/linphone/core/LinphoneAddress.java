package org.linphone.core;

/** Stand-in for Linphone's LinphoneAddress: a SIP address "sip:user@domain" and a display name. */
public class LinphoneAddress {

    private final String userName;
    private final String domain;
    private String displayName;

    /**
     * Parsing here never rejects input and leaves displayName null even for "Name" <sip:...>,
     * whereas Linphone parses the display name; a :port stays inside domain.
     */
    LinphoneAddress(String address) {
        String a = address.trim();
        int lt = a.indexOf('<');
        if (lt >= 0) a = a.substring(lt + 1, a.indexOf('>', lt));
        if (a.startsWith("sip:")) a = a.substring(4);
        int semicolon = a.indexOf(';');
        if (semicolon >= 0) a = a.substring(0, semicolon);
        int at = a.indexOf('@');
        userName = at >= 0 ? a.substring(0, at) : a;
        domain = at >= 0 ? a.substring(at + 1) : "";
    }

    /** The key under which a core registered for this address is found. */
    String key() {
        return userName + "@" + domain;
    }

    public String asStringUriOnly() {
        return "sip:" + key();
    }

    public String getDomain() {
        return domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }
}
