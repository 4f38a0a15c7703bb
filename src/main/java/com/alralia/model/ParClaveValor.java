/*
 * Holds one key string and one value string, both public.
 */
package com.alralia.model;

public class ParClaveValor {
    public String clave;
    public String valor;
}
