/*
 * Carries the three password fields of the change form as strings that start empty, so an
 * untouched form yields empty strings rather than nulls. Nothing here compares the new password
 * with its confirmation.
 */
package com.alretix.core.model.beans.entradas;

/**
 * Password change form: the current password, the new one and its confirmation.
 */
public class RestorePasswordModel {
    private String claveAntigua = "";
    private String claveNueva = "";
    private String confirmaClave = "";

    public String getClaveAntigua() {
        return claveAntigua;
    }

    public void setClaveAntigua(String claveAntigua) {
        this.claveAntigua = claveAntigua;
    }

    public String getClaveNueva() {
        return claveNueva;
    }

    public void setClaveNueva(String claveNueva) {
        this.claveNueva = claveNueva;
    }

    public String getConfirmaClave() {
        return confirmaClave;
    }

    public void setConfirmaClave(String confirmaClave) {
        this.confirmaClave = confirmaClave;
    }
}
