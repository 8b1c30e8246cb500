package com.alretix.core.model.beans.salidas;

import java.io.Serializable;

/**
 * Answer of the phone check: resultado "1" the phone may register, "0" server error, "2" already
 * registered; pin is the PIN sent to the phone, compared on the device.
 */
public class SalidaPin implements Serializable {
    private String resultado = "0";
    private String pin = "";

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
