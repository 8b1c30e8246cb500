package com.alretix.core.model.beans.salidas;

/**
 * Plain answer of the account backend: resultado "1" ok, "0" error, "2" other case, and a
 * message.
 */
public class SalidaResultado {
    private String resultado = "0";
    private String mensaje = "";

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
