package com.alretix.core.model.beans;

/**
 * Account balance as the account backend returns it: resultado "1" when the balance was read,
 * balance as a decimal string in USD such as "12.3400".
 */
public class BeanBalance {
    private String resultado = "0";
    private String balance = "0.0000";

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
