/*
 * Reads one seat of a class room grid from JSON: its required row and column, plus the optional
 * reserved flag, id and name.
 */
package com.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seat of a class at a row and column of the room grid. An empty cell is a Plaza built with no
 * data: id 0, no name, not reserved.
 */
public class Plaza {
    private int fila;
    private int columna;
    private boolean reservada;
    private int id;
    private String nombre;

    /**
     * Sets nothing, so fila and columna also stay 0.
     */
    public Plaza() {
    }

    public Plaza(JSONObject j) throws JSONException {
        // fila and columna are required; they give the cell of the seat.
        this.fila = j.getInt("fila");
        this.columna = j.getInt("columna");

        // Missing optional keys keep their defaults. For example, JSON with only fila 2 and
        // columna 3 gives an unreserved seat at that cell, with id 0 and no name.
        if (!j.isNull("reservada"))
            this.reservada = j.getBoolean("reservada");

        if (!j.isNull("idPlaza"))
            this.id = j.getInt("idPlaza");

        if (!j.isNull("nombrePlaza"))
            this.nombre = j.getString("nombrePlaza");
    }

    public int getFila() {
        return fila;
    }

    public int getColumna() {
        return columna;
    }

    public boolean isReservada() {
        return reservada;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
