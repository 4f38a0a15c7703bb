/*
 * Holds one installation from the installations list, filled by fromJson from the JSON keys.
 */
package com.alralia.model;

import org.json.JSONObject;

public class Instalacion {
    public int idInstalacion;
    public boolean activo;
    public String nombreInstalacion;
    public String provincia;
    public boolean tieneClasesColectivas;
    public String urlExterna;

    /**
     * Copies only keys that are present and not null. Any exception is swallowed, which leaves the
     * fields not yet read at their defaults.
     */
    public void fromJson(JSONObject j)
    {
        try {
            if (!j.isNull("NombreInstalacion"))
                this.nombreInstalacion = j.getString("NombreInstalacion");

            if (!j.isNull("IDInstalacion"))
                this.idInstalacion = j.getInt("IDInstalacion");

            if (!j.isNull("Activo"))
                this.activo = j.getBoolean("Activo");

            if (!j.isNull("Provincia"))
                this.provincia = j.getString("Provincia");

            if (!j.isNull("TieneClasesColectivas"))
                this.tieneClasesColectivas = j.getBoolean("TieneClasesColectivas");

            // urlExterna stays null when the key is absent or null.
            if (j.has("UrlExterna") && !j.isNull("UrlExterna"))
                this.urlExterna = j.getString("UrlExterna");
        } catch (Exception ex)
        {

        }
    }
}
