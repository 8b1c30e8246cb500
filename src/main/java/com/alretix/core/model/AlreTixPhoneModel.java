/*
 * Realm-persisted phone record holding a number, an operator name, an international-format flag
 * and a list of ExtensionModel entries. The constructor creates an empty RealmList, so the
 * extension helpers can add to it without a null check. addAllExtensions replaces the list
 * contents, while addExtension appends one entry.
 */
package com.alretix.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

public class AlreTixPhoneModel extends RealmObject {
    @SuppressWarnings("unused")
    private String number;
    @SuppressWarnings("unused")
    private String telephoneOperator;
    @SuppressWarnings("unused")
    private boolean isInternationalFormat;
    @SuppressWarnings("unused")
    private RealmList<ExtensionModel> extensions;

    public AlreTixPhoneModel() {
        extensions = new RealmList<>();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTelephoneOperator() {
        return telephoneOperator;
    }

    public void setTelephoneOperator(String telephoneOperator) {
        this.telephoneOperator = telephoneOperator;
    }

    public boolean isInternationalFormat() {
        return isInternationalFormat;
    }

    public void setInternationalFormat(boolean internationalFormat) {
        isInternationalFormat = internationalFormat;
    }

    public RealmList<ExtensionModel> getExtensions() {
        return extensions;
    }

    public void setExtensions(RealmList<ExtensionModel> extensions) {
        this.extensions = extensions;
    }

    /**
     * Replaces rather than merges: existing extensions are cleared first, then the given entries
     * are appended in order, so passing an empty list leaves no extensions.
     */
    public void addAllExtensions(ArrayList<ExtensionModel> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
    }

    public void addExtension(ExtensionModel extensionModel) {
        this.extensions.add(extensionModel);
    }
}
