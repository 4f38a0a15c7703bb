/*
 * Holds a user's bono read from JSON. fromJson copies each key that is present and not null, and
 * when FechaCaducidad is present it derives the display text fechaCaducidadTexto and runs the
 * caducado check. A missing date marks the bono as caducado.
 */
package com.alralia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Bono {
    public int idBono;
    public int idBonoPersona;
    public int idActividad;
    public String nombre;
    public String descripcion;
    public String fechaCaducidad;
    public String fechaCaducidadTexto;
    public double sesionesTotales;
    public double sesionesDisponibles;
    /**
     * Stays -1 when the JSON has no IDPersonaFamiliar.
     */
    public int idPersonaFamiliar = -1;
    public String nombreFamiliar;
    public Boolean caducado = false;

    /**
     * Parses fechaCaducidad after replacing "T" with a space, then builds "weekday, day de Month
     * HH:mm" in the default locale, with the first letters of the weekday and month in upper case.
     * If parsing fails, fechaDate stays null and formatting throws, which fromJson's catch
     * absorbs.
     */
    private void formatearCaducidad()
    {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      SimpleDateFormat weekdayAndDayFormat = new SimpleDateFormat("EEEE, dd");
      SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
      SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
      Date fechaDate = null;

      try {
        fechaDate = inputFormat.parse(fechaCaducidad.replace("T", " "));
      } catch (Exception e) {
        e.printStackTrace();
      }
      String texto = weekdayAndDayFormat.format(fechaDate).substring(0, 1).toUpperCase() + weekdayAndDayFormat.format(fechaDate).substring(1);
      texto += " de ";
      texto += monthFormat.format(fechaDate).substring(0, 1).toUpperCase() + monthFormat.format(fechaDate).substring(1);
      // For days below 10, every "0" in the text so far is removed, before the time is appended.
      if (Integer.parseInt(dayFormat.format(fechaDate)) < 10)
        texto = texto.replace("0", "");

      texto += " " + timeFormat.format(fechaDate);
      fechaCaducidadTexto = texto;
    }

    /**
     * Parse errors are printed and leave caducado unchanged.
     */
    private void comprobarVigencia() {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date fechaBonoDate = null;
      try {
        fechaBonoDate = inputFormat.parse(fechaCaducidad.replace("T", " "));
        long timestamp = System.currentTimeMillis();
        if (timestamp < fechaBonoDate.getTime()) {
          caducado = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Any exception is swallowed, so a bad value stops the remaining keys from being read and
     * those fields keep their defaults.
     */
    public void fromJson(JSONObject j)
    {
        try{
            if (!j.isNull("IDBono"))
                this.idBono = j.getInt("IDBono");

            if (!j.isNull("IDBonoPersona"))
                this.idBonoPersona = j.getInt("IDBonoPersona");

            if (!j.isNull("Actividad"))
                this.idActividad = j.getInt("Actividad");

            if (!j.isNull("Nombre"))
                this.nombre = j.getString("Nombre");

            if (!j.isNull("Descripcion"))
                this.descripcion = j.getString("Descripcion");

            if (!j.isNull("FechaCaducidad")) {
              // The date must be stored before the two helpers run, because both read
              // fechaCaducidad.
              this.fechaCaducidad = j.getString("FechaCaducidad");
              formatearCaducidad();
              comprobarVigencia();
            }
            else
              caducado = true;

            if (!j.isNull("SesionesTotales"))
                this.sesionesTotales = j.getDouble("SesionesTotales");

            if (!j.isNull("SesionesDisponibles"))
                this.sesionesDisponibles = j.getDouble("SesionesDisponibles");

            if (!j.isNull("IDPersonaFamiliar"))
                this.idPersonaFamiliar = j.getInt("IDPersonaFamiliar");

            if (!j.isNull("NombreFamiliar"))
                this.nombreFamiliar = j.getString("NombreFamiliar");
        } catch (Exception e){

        }
    }
}
