/*
 * Carries one menu item parsed from the body element of a menu-details reply, plus fields for
 * favourite state, a custom name and a database id.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.MenuItem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class MenuDetailsDeviceResponse extends DeviceResponse {

    private static final long serialVersionUID = 8900080021209539434L;

    @Element(name = "menu_item")
    @Path("body")
    private MenuItem _menuItem;

    /**
     * Unlike menu_item, isFavorite sits directly under the root and may be absent, keeping its
     * default of false.
     */
    @Element(name = "isFavorite", required = false)
    private boolean _isFavorite = false;

    /**
     * Neither the custom name nor the database id is mapped to XML, so they stay null and 0 until
     * their setters are called.
     */
    private String _customName;

    private int _databaseId;

    public MenuItem getMenuItem() {
        return _menuItem;
    }

    public boolean isFavorite() {
        return _isFavorite;
    }

    public void setFavorite(boolean favorite) {
        _isFavorite = favorite;
    }

    public int getDatabaseId() {
        return _databaseId;
    }

    public void setDatabaseId(int databaseId) {
        _databaseId = databaseId;
    }

    public String getCustomName() {
        return _customName;
    }

    public void setCustomName(String _customName) {
        this._customName = _customName;
    }

    public void setMenuItem(MenuItem menuItem) {
        _menuItem = menuItem;
    }

}
