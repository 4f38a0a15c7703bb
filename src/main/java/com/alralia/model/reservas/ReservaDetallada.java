/*
 * Parses the server's slot detail, including the nested durations and their articles, and passes
 * the whole reservation between components as a Parcelable. The caller sets the slot fields
 * (idZona, zona, idActividad, actividad, fechaHora) itself, either on an empty instance or after
 * the JSON constructor. writeToParcel and the Parcel constructor flatten the nesting as a count
 * followed by that many entries at each level, so the two must change together.
 */
package com.alralia.model.reservas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Court reservation being booked: the chosen slot (zone, activity, date-time), its possible
 * durations with their prices and articles, and the ways the person can pay. The grid fills only
 * the slot fields; the server's detail fills the rest.
 */
public class ReservaDetallada implements Parcelable {
    public int idZona;
    public String zona;
    public int idActividad;
    public String actividad;
    /**
     * "yyyy-MM-ddTHH:mm:ss" text.
     */
    public String fechaHora;
    /**
     * Never null; it stays empty when the detail has no Duraciones.
     */
    public List<Duracion> duraciones = new ArrayList<>();
    /**
     * Each of these stays 0 (credito 0.0) when its key is absent or null.
     */
    public int sesionesCuota;
    public int sesionesBono;
    public double credito;
    /**
     * Each payment flag stays false when its key is absent or null.
     */
    public boolean pagoTarjeta;
    public boolean pagoPaypal;
    public boolean pagoRecepcion;

    /**
     * Empty reservation for the grid to fill with the chosen slot; every number, flag and list
     * starts at its default.
     */
    public ReservaDetallada() {
    }

    /**
     * The server's detail of a slot; the slot fields are left to the caller.
     */
    public ReservaDetallada(JSONObject j) throws JSONException {
        // Any JSONException, from a wrong type or a missing required key, leaves the constructor,
        // and no instance is returned.
        if (!j.isNull("SesionesCuota"))
            this.sesionesCuota = j.getInt("SesionesCuota");
        if (!j.isNull("SesionesBono"))
            this.sesionesBono = j.getInt("SesionesBono");
        if (!j.isNull("Credito"))
            this.credito = j.getDouble("Credito");
        if (!j.isNull("PagoTarjeta"))
            this.pagoTarjeta = j.getBoolean("PagoTarjeta");
        if (!j.isNull("PagoPaypal"))
            this.pagoPaypal = j.getBoolean("PagoPaypal");
        if (!j.isNull("PagoRecepcion"))
            this.pagoRecepcion = j.getBoolean("PagoRecepcion");

        if (!j.isNull("Duraciones")) {
            JSONArray duracionesJson = j.getJSONArray("Duraciones");
            for (int i = 0; i < duracionesJson.length(); i++) {
                JSONObject d = duracionesJson.getJSONObject(i);
                Duracion duracion = new Duracion();
                // Minutos is required and throws when missing. Precio, SesionesCuota and
                // SesionesBono keep -1 when absent, which marks that way of paying as not offered.
                duracion.minutos = d.getInt("Minutos");
                if (!d.isNull("Precio"))
                    duracion.precio = d.getDouble("Precio");
                if (!d.isNull("SesionesCuota"))
                    duracion.sesionesCuota = d.getInt("SesionesCuota");
                if (!d.isNull("SesionesBono"))
                    duracion.sesionesBono = d.getInt("SesionesBono");
                if (!d.isNull("Articulos")) {
                    JSONArray articulosJson = d.getJSONArray("Articulos");
                    for (int k = 0; k < articulosJson.length(); k++) {
                        JSONObject a = articulosJson.getJSONObject(k);
                        Articulo articulo = new Articulo();
                        // IDArticulo is required. An article with no Precio keeps 0, and one with
                        // no Obligatorio keeps false.
                        articulo.id = a.getInt("IDArticulo");
                        if (!a.isNull("Precio"))
                            articulo.precio = a.getDouble("Precio");
                        if (!a.isNull("Obligatorio"))
                            articulo.obligatorio = a.getBoolean("Obligatorio");
                        duracion.articulos.add(articulo);
                    }
                }
                duraciones.add(duracion);
            }
        }
    }

    /**
     * Articles of the duration at position.
     */
    public List<Articulo> getArticulos(int position) {
        // Throws IndexOutOfBoundsException when position is outside duraciones, for example any
        // position on an empty list. It returns the live list, so changes to it show in this
        // reservation.
        return duraciones.get(position).articulos;
    }

    protected ReservaDetallada(Parcel in) {
        idZona = in.readInt();
        zona = in.readString();
        idActividad = in.readInt();
        actividad = in.readString();
        fechaHora = in.readString();
        sesionesCuota = in.readInt();
        sesionesBono = in.readInt();
        credito = in.readDouble();
        // Booleans travel as ints written as 1 or 0; any non-zero int reads back as true.
        pagoTarjeta = in.readInt() != 0;
        pagoPaypal = in.readInt() != 0;
        pagoRecepcion = in.readInt() != 0;
        // Layout per duration: its four scalars, its article count, then id, precio and
        // obligatorio for each article. For example, one duration with two articles reads 1, then
        // four values, then 2, then six values. A precio of -1 survives the trip, so "not offered"
        // is kept.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Duracion duracion = new Duracion();
            duracion.minutos = in.readInt();
            duracion.precio = in.readDouble();
            duracion.sesionesCuota = in.readInt();
            duracion.sesionesBono = in.readInt();
            int articleCount = in.readInt();
            for (int k = 0; k < articleCount; k++) {
                Articulo articulo = new Articulo();
                articulo.id = in.readInt();
                articulo.precio = in.readDouble();
                articulo.obligatorio = in.readInt() != 0;
                duracion.articulos.add(articulo);
            }
            duraciones.add(duracion);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idZona);
        dest.writeString(zona);
        dest.writeInt(idActividad);
        dest.writeString(actividad);
        dest.writeString(fechaHora);
        dest.writeInt(sesionesCuota);
        dest.writeInt(sesionesBono);
        dest.writeDouble(credito);
        // Field order here mirrors the Parcel constructor exactly. Adding a field in one and not
        // the other shifts every later read.
        dest.writeInt(pagoTarjeta ? 1 : 0);
        dest.writeInt(pagoPaypal ? 1 : 0);
        dest.writeInt(pagoRecepcion ? 1 : 0);
        dest.writeInt(duraciones.size());
        for (Duracion duracion : duraciones) {
            dest.writeInt(duracion.minutos);
            dest.writeDouble(duracion.precio);
            dest.writeInt(duracion.sesionesCuota);
            dest.writeInt(duracion.sesionesBono);
            dest.writeInt(duracion.articulos.size());
            for (Articulo articulo : duracion.articulos) {
                dest.writeInt(articulo.id);
                dest.writeDouble(articulo.precio);
                dest.writeInt(articulo.obligatorio ? 1 : 0);
            }
        }
    }

    public static final Parcelable.Creator<ReservaDetallada> CREATOR = new Parcelable.Creator<ReservaDetallada>() {
        @Override
        public ReservaDetallada createFromParcel(Parcel in) {
            return new ReservaDetallada(in);
        }

        @Override
        public ReservaDetallada[] newArray(int size) {
            return new ReservaDetallada[size];
        }
    };
}
