/*
 * Reads a booked court's start and end text, zone, activity and description from JSON, and parcels
 * them for another screen. Each field is read only when its key is present and non-null, so an
 * empty object gives a Reserva with five null fields. The Parcel constructor reads the five
 * strings in exactly the order writeToParcel writes them.
 */
package com.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Existing reservation shown read-only. Dates are "yyyy-MM-ddTHH:mm:ss" text.
 */
public class Reserva implements Parcelable {
    private String fechaInicio;
    private String fechaFin;
    private String zona;
    private String actividad;
    private String descripcion;

    /**
     * A booked court as the booking answer's "Reserva" object gives it (ReservasActivity).
     */
    public Reserva(JSONObject j) throws JSONException {
        // No key is required here, unlike fila and columna in Plaza or Minutos in
        // ReservaDetallada; an absent key only leaves its field null.
        if (!j.isNull("FechaInicio"))
            this.fechaInicio = j.getString("FechaInicio");
        if (!j.isNull("FechaFin"))
            this.fechaFin = j.getString("FechaFin");
        if (!j.isNull("Zona"))
            this.zona = j.getString("Zona");
        if (!j.isNull("Actividad"))
            this.actividad = j.getString("Actividad");
        if (!j.isNull("Descripcion"))
            this.descripcion = j.getString("Descripcion");
    }

    /**
     * Order must match writeToParcel: fechaInicio, fechaFin, zona, actividad, descripcion.
     * Swapping two writes would swap the values read back.
     */
    protected Reserva(Parcel in) {
        fechaInicio = in.readString();
        fechaFin = in.readString();
        zona = in.readString();
        actividad = in.readString();
        descripcion = in.readString();
    }

    /**
     * Returned as the raw text; no date parsing happens in this class.
     */
    public String getFechaInicio() {
        return fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public String getZona() {
        return zona;
    }

    public String getActividad() {
        return actividad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fechaInicio);
        dest.writeString(fechaFin);
        dest.writeString(zona);
        dest.writeString(actividad);
        dest.writeString(descripcion);
    }

    public static final Parcelable.Creator<Reserva> CREATOR = new Parcelable.Creator<Reserva>() {
        @Override
        public Reserva createFromParcel(Parcel in) {
            return new Reserva(in);
        }

        @Override
        public Reserva[] newArray(int size) {
            return new Reserva[size];
        }
    };
}
