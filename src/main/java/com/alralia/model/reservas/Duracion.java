/*
 * Holds a duration's length in minutes, its price for each way of paying and its articles. The
 * article list starts empty, never null, so parsers add to it directly.
 */
package com.alralia.model.reservas;

import java.util.ArrayList;
import java.util.List;

/**
 * One bookable length of a reservation. A negative precio, sesionesCuota or sesionesBono means
 * that way of paying is not offered for it.
 */
public class Duracion {
    public int minutos;
    public double precio = -1;
    public int sesionesCuota = -1;
    public int sesionesBono = -1;
    public List<Articulo> articulos = new ArrayList<>();
}
