/*
 * Realm-persisted extension entry, as held in AlreTixPhoneModel's list, pairing an extension
 * string with a mother-account flag.
 */
package com.alretix.core.model;

import io.realm.RealmObject;

public class ExtensionModel extends RealmObject {
    @SuppressWarnings("unused")
    private String extension;
    @SuppressWarnings("unused")
    private boolean isMotherAccount;

    /**
     * New entries start as non-mother accounts; extension stays null until set.
     */
    public ExtensionModel() {
        isMotherAccount = false;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isMotherAccount() {
        return isMotherAccount;
    }

    public void setMotherAccount(boolean motherAccount) {
        isMotherAccount = motherAccount;
    }
}
