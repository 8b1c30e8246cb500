package org.linphone.core;

/** Stand-in for Linphone's LinphoneAuthInfo: the user name and password a registration needs. */
public class LinphoneAuthInfo {

    final String userName;
    final String password;

    LinphoneAuthInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
