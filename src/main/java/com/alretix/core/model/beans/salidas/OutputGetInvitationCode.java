package com.alretix.core.model.beans.salidas;

/**
 * The user's referral code and how many referrals are left to earn balance (numero).
 */
public class OutputGetInvitationCode {
    private String codigo = "";
    private String numero = "0";

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }
}
