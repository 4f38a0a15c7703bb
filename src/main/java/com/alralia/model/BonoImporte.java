/*
 * Holds a purchasable bono with its price, expiry days and session count, filled by fromJson from
 * matching JSON keys.
 */
package com.alralia.model;

import org.json.JSONObject;

public class BonoImporte {
    public int idBono;
    public int idBonoImporte;
    public int idActividad;
    public String nombre;
    public String descripcion;
    public int diasCaducidad;
    public double sesionesTotales;
    public double importe;

    /**
     * Only keys that are present and not null are copied. An exception is swallowed and ends
     * reading early, so later fields keep their defaults.
     */
    public void fromJson(JSONObject j)
    {
        try{
            if (!j.isNull("IDBono"))
                this.idBono = j.getInt("IDBono");

            if (!j.isNull("IDBonoImporte"))
                this.idBonoImporte = j.getInt("IDBonoImporte");

            if (!j.isNull("Actividad"))
                this.idActividad = j.getInt("Actividad");

            if (!j.isNull("Nombre"))
                this.nombre = j.getString("Nombre");

            if (!j.isNull("Descripcion"))
                this.descripcion = j.getString("Descripcion");

            if (!j.isNull("DiasCaducidad"))
                this.diasCaducidad = j.getInt("DiasCaducidad");

            if (!j.isNull("SesionesTotales"))
                this.sesionesTotales = j.getDouble("SesionesTotales");

            if (!j.isNull("Importe"))
                this.importe = j.getDouble("Importe");

        } catch (Exception e){

        }
    }
}
