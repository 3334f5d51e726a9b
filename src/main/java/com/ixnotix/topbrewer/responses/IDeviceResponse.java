/*
 * Marker type for all device replies; extending Serializable lets them travel as intent extras.
 */
package com.ixnotix.topbrewer.responses;

import java.io.Serializable;

public interface IDeviceResponse extends Serializable {

}
