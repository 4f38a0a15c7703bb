/*
 * Plain holder that pairs a group name with its list of client data items.
 */
package com.alralia.model;

import java.util.List;

/**
 * Named group of client data items, such as the classes of one day (groupName is then the date).
 */
public class ItemGroup {
    public String groupName;
    public List<DatosCliente> items;
}
