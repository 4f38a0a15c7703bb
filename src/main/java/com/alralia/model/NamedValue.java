/*
 * Mutable name/value pair of strings, with public fields and no behaviour.
 */
package com.alralia.model;

/**
 * Pair of strings with a name and a value. Both fields start as null.
 */
public class NamedValue {
    public String name;
    public String value;
}
