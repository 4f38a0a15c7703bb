/*
 * Parses one grid entry from JSON into its date text and its list of free zone slots, and flattens
 * it to a Parcel and back. The Parcel form is the date, then a slot count, then idZona and zona
 * for each slot. The Parcel constructor and writeToParcel must keep that same order.
 */
package com.alralia.model.reservas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One start time of the court grid with its free slots (huecos), one per zone. fecha is
 * "yyyy-MM-ddTHH:mm:ss" text and becomes the reservation's fechaHora.
 */
public class FechaCuadrante implements Parcelable {
    public String fecha;
    /**
     * Starts empty, so an entry with no Huecos, or a null one, gives zero slots rather than null.
     */
    public ArrayList<Hueco> huecos = new ArrayList<>();

    /**
     * Free slot of a zone (court) at the date-time of its FechaCuadrante.
     */
    public static class Hueco {
        public int idZona;
        public String zona;
    }

    public FechaCuadrante(JSONObject j) throws JSONException {
        if (!j.isNull("Fecha"))
            this.fecha = j.getString("Fecha");

        if (!j.isNull("Huecos")) {
            JSONArray huecosJson = j.getJSONArray("Huecos");
            for (int i = 0; i < huecosJson.length(); i++) {
                JSONObject h = huecosJson.getJSONObject(i);
                Hueco hueco = new Hueco();
                // IDZona is required: a missing one throws JSONException out of the constructor. A
                // missing Zona only leaves zona null.
                hueco.idZona = h.getInt("IDZona");
                if (!h.isNull("Zona"))
                    hueco.zona = h.getString("Zona");
                huecos.add(hueco);
            }
        }
    }

    protected FechaCuadrante(Parcel in) {
        fecha = in.readString();
        // This count, written by writeToParcel, decides how many int/string pairs follow; for
        // example, 2 means two idZona/zona pairs.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Hueco hueco = new Hueco();
            hueco.idZona = in.readInt();
            hueco.zona = in.readString();
            huecos.add(hueco);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fecha);
        dest.writeInt(huecos.size());
        for (Hueco hueco : huecos) {
            dest.writeInt(hueco.idZona);
            dest.writeString(hueco.zona);
        }
    }

    public static final Parcelable.Creator<FechaCuadrante> CREATOR = new Parcelable.Creator<FechaCuadrante>() {
        @Override
        public FechaCuadrante createFromParcel(Parcel in) {
            return new FechaCuadrante(in);
        }

        @Override
        public FechaCuadrante[] newArray(int size) {
            return new FechaCuadrante[size];
        }
    };
}
