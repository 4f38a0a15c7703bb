/*
 * Data holder for a centre in the filter list, with public fields and getters that return them
 * unchanged.
 */
package com.alralia.model.filter;

/**
 * Centre of a chain as listed for filtering: its name, installation id and region.
 */
public class FilterItem {
    public String name;
    public int id;
    public String region;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }
}
