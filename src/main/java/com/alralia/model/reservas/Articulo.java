/*
 * Public-field holder for an article's id, price and mandatory flag. precio stays 0 and
 * obligatorio stays false when the JSON omits them.
 */
package com.alralia.model.reservas;

/**
 * Article (extra service) offered with a reservation duration. Mandatory ones always count in
 * the price.
 */
public class Articulo {
    public int id;
    public double precio;
    public boolean obligatorio;
}
