/*
 * Holds one call-history row as public fields, with a getter and setter for each. Every value is a
 * string except count. Only Monto has a default, so every other string stays null until it is set,
 * and readers must handle null.
 */
package com.alretix.core.model.beans;

/**
 * One row of the local call history. Tipo_Llamada: 8/9/10 audio made/received/missed,
 * 11/12/13 video missed/made/received. Monto is a decimal string.
 */
public class BeanLlamada {
    public String ID_Movimiento;
    public String Nro_Origen;
    public String Nro_Destino;
    public String Nombre_Origen;
    public String Nombre_Destino;
    public String Fecha;
    /**
     * The default "0.0" lets an unset amount still parse as a decimal; for example,
     * Double.parseDouble gives 0.0.
     */
    public String Monto = "0.0";
    public String Descripcion;
    /**
     * Kept as a string, so the codes listed above must be compared as text, for example "9" and
     * not the number 9.
     */
    public String Tipo_Llamada;
    /**
     * The only numeric field; it reads 0 until set.
     */
    public long count;

    public String getID_Movimiento() {
        return ID_Movimiento;
    }

    public void setID_Movimiento(String ID_Movimiento) {
        this.ID_Movimiento = ID_Movimiento;
    }

    public String getNro_Origen() {
        return Nro_Origen;
    }

    public void setNro_Origen(String nro_Origen) {
        Nro_Origen = nro_Origen;
    }

    public String getNro_Destino() {
        return Nro_Destino;
    }

    public void setNro_Destino(String nro_Destino) {
        Nro_Destino = nro_Destino;
    }

    public String getNombre_Origen() {
        return Nombre_Origen;
    }

    public void setNombre_Origen(String nombre_Origen) {
        Nombre_Origen = nombre_Origen;
    }

    public String getNombre_Destino() {
        return Nombre_Destino;
    }

    public void setNombre_Destino(String nombre_Destino) {
        Nombre_Destino = nombre_Destino;
    }

    public String getFecha() {
        return Fecha;
    }

    public void setFecha(String fecha) {
        Fecha = fecha;
    }

    public String getMonto() {
        return Monto;
    }

    public void setMonto(String monto) {
        Monto = monto;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public String getTipo_Llamada() {
        return Tipo_Llamada;
    }

    public void setTipo_Llamada(String tipo_Llamada) {
        Tipo_Llamada = tipo_Llamada;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
