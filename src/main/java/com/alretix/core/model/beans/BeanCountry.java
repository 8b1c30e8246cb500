package com.alretix.core.model.beans;

/**
 * One country of the account backend's list. The field names are the JSON keys the backend
 * sends; ID_Pais is the country id, ID_Prefijo the dialling prefix, ID_Gtm the time zone and MCC
 * the ISO country code.
 */
public class BeanCountry {
    public String ID = "";
    public String ID_Pais = "";
    public String ID_Prefijo = "";
    public String ID_Gtm = "";
    public String MCC = "";
    public String DescripcionES = "";
    public String DescripcionEN = "";

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getID_Pais() {
        return ID_Pais;
    }

    public void setID_Pais(String ID_Pais) {
        this.ID_Pais = ID_Pais;
    }

    public String getID_Prefijo() {
        return ID_Prefijo;
    }

    public void setID_Prefijo(String ID_Prefijo) {
        this.ID_Prefijo = ID_Prefijo;
    }

    public String getID_Gtm() {
        return ID_Gtm;
    }

    public void setID_Gtm(String ID_Gtm) {
        this.ID_Gtm = ID_Gtm;
    }

    public String getMCC() {
        return MCC;
    }

    public void setMCC(String MCC) {
        this.MCC = MCC;
    }

    public String getDescripcionES() {
        return DescripcionES;
    }

    public void setDescripcionES(String descripcionES) {
        DescripcionES = descripcionES;
    }

    public String getDescripcionEN() {
        return DescripcionEN;
    }

    public void setDescripcionEN(String descripcionEN) {
        DescripcionEN = descripcionEN;
    }

    @Override
    public String toString() {
        return ID_Pais + " +" + ID_Prefijo + " " + MCC + " " + DescripcionEN;
    }
}
