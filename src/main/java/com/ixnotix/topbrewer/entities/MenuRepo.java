/*
 * Holds the current menu items as plain objects, and updateMenuItems replaces the whole list.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MenuRepo implements Serializable {

    private static final long serialVersionUID = 8179074724009025170L;

    private List<Object> menuItems;

    public void updateMenuItems(List<Object> menuItems) {
        this.menuItems = menuItems;
    }

    public List<Object> getMenuItems() {
        // Never returns null: an unset or null list reads as an empty immutable list.
        return menuItems == null ? Collections.<Object>emptyList() : menuItems;
    }
}
