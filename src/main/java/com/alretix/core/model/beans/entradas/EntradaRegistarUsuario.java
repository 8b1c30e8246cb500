/*
 * Collects the sign-up fields as strings that default to empty, plus the phone check's SalidaPin.
 * Because it is passed as a Serializable extra, everything it holds must be serializable too: the
 * strings are, and SalidaPin implements Serializable. apellidos is read and written directly as a
 * public field, with no accessors.
 */
package com.alretix.core.model.beans.entradas;

import com.alretix.core.model.beans.salidas.SalidaPin;

import java.io.Serializable;

/**
 * Sign-up form data; travels to the PIN screen as an intent extra. valorPin is the phone check's
 * answer, which carries the PIN to compare on the device.
 */
public class EntradaRegistarUsuario implements Serializable {
    private String clave = "";
    private String idioma = "";
    private String nombre = "";
    public String apellidos = "";
    private String idPais = "";
    private String telefono = "";
    private String zonaHoraria = "";
    private String idPrefijo = "";
    private String correo = "";
    private String anexo = "";
    /**
     * Starts as a fresh SalidaPin whose resultado is "0" and whose pin is empty. Code that reads
     * it before the phone check therefore sees an answer with no PIN rather than null.
     */
    private SalidaPin valorPin = new SalidaPin();

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getIdPais() {
        return idPais;
    }

    public void setIdPais(String idPais) {
        this.idPais = idPais;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getZonaHoraria() {
        return zonaHoraria;
    }

    public void setZonaHoraria(String zonaHoraria) {
        this.zonaHoraria = zonaHoraria;
    }

    public String getIdPrefijo() {
        return idPrefijo;
    }

    public void setIdPrefijo(String idPrefijo) {
        this.idPrefijo = idPrefijo;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getAnexo() {
        return anexo;
    }

    public void setAnexo(String anexo) {
        this.anexo = anexo;
    }

    public SalidaPin getValorPin() {
        return valorPin;
    }

    /**
     * Replaces the whole answer; passing null makes getValorPin return null.
     */
    public void setValorPin(SalidaPin valorPin) {
        this.valorPin = valorPin;
    }
}
