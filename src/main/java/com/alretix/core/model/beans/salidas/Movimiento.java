/*
 * Holds one movement of the balance history as private fields with accessors; the network layer
 * fills one instance for each entry of the answer. Strings start empty, monto starts at "0" and
 * the numbers start at 0, so an entry with missing keys still reads without nulls.
 */
package com.alretix.core.model.beans.salidas;

/**
 * One balance movement. tipo: 2 SMS sent, 3 top-up, 8 call made, 9 call received; duracion in
 * milliseconds; fecha dd-MM-yyyy and hora HH:mm; monto a decimal string; flagExtra shows the
 * details row.
 */
public class Movimiento {
    private String descripcion = "";
    /**
     * Milliseconds, so 90000 is a minute and a half.
     */
    private long duracion;
    private String fecha = "";
    private String hora = "";
    private String monto = "0";
    private String numeroDestino = "";
    /**
     * A bare int; 0 when unset, which matches none of the listed codes.
     */
    private int tipo;
    /**
     * False by default, so the details row stays hidden unless it is set.
     */
    private boolean flagExtra;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public long getDuracion() {
        return duracion;
    }

    public void setDuracion(long duracion) {
        this.duracion = duracion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getNumeroDestino() {
        return numeroDestino;
    }

    public void setNumeroDestino(String numeroDestino) {
        this.numeroDestino = numeroDestino;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public boolean isFlagExtra() {
        return flagExtra;
    }

    public void setFlagExtra(boolean flagExtra) {
        this.flagExtra = flagExtra;
    }
}
