package com.alretix.core.model.beans.entradas;

/**
 * Sign-in input handed over after registering: the new extension (anexo), the password (clave)
 * and the language id.
 */
public class EntradaInisionSesion {
    private String anexo = "";
    private String clave = "";
    private String idIdioma = "";

    public String getAnexo() {
        return anexo;
    }

    public void setAnexo(String anexo) {
        this.anexo = anexo;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getIdIdioma() {
        return idIdioma;
    }

    public void setIdIdioma(String idIdioma) {
        this.idIdioma = idIdioma;
    }
}
