/*
 * Holds a device reply that carries both a menu status and a brew status, each read by Simple XML
 * from elements under the body element of the response root. DeviceResponseFactory builds it for
 * the brewing-status intent action.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.BrewStatus;
import com.ixnotix.topbrewer.entities.MenuStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class BrewStatusDeviceResponse extends DeviceResponse {

    private static final long serialVersionUID = 7430297245810273512L;

    /**
     * Both elements are required by Simple XML's default, so a reply missing either makes the read
     * throw, which the factory logs and turns into null.
     */
    @Element(name = "menu_status")
    @Path("body")
    private MenuStatus _menuStatus;

    @Element(name = "brew_status")
    @Path("body")
    private BrewStatus _brewStatus;

    public BrewStatusDeviceResponse() {
        super();
    }

    public MenuStatus getMenuStatus() {
        return _menuStatus;
    }

    public BrewStatus getBrewStatus() {
        return _brewStatus;
    }

    public void setMenuStatus(MenuStatus menuStatus) {
        _menuStatus = menuStatus;
    }

    public void setBrewStatus(BrewStatus brewStatus) {
        _brewStatus = brewStatus;
    }
}
