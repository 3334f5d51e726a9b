/*
 * Holds a per-menu-item availability list of raw bytes. The list has no XML mapping, so it is
 * filled only through the setter, and toString prints it, or null when unset.
 */
package com.ixnotix.topbrewer.responses;

import java.util.List;

public class DrinkAvailabilityDeviceResponse extends DeviceResponse {

  private static final long serialVersionUID = 5123492883241089252L;

  private List<Byte> _menuItemsAvailability;

  public List<Byte> getMenuItemsAvailability() {
    return _menuItemsAvailability;
  }

  public void setMenuItemsAvailability(List<Byte> menuItemsAvailability) {
    _menuItemsAvailability = menuItemsAvailability;
  }

  @Override
  public String toString() {
    return "DrinkAvailabilityDeviceResponse{" +
            "_menuItemsAvailability=" + _menuItemsAvailability +
            '}';
  }
}
