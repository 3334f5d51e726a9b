/*
 * Holds a list of temperature entries that Simple XML reads from a temperatures list element
 * inside the reply body.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.Temperatures;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;

public class TemperaturesDeviceResponse extends DeviceResponse {

    private static final long serialVersionUID = -8154750217894852279L;

    /**
     * The list element is required, so a reply without it fails to parse and the factory returns
     * null.
     */
    @ElementList(name = "temperatures")
    @Path("body")
    private List<Temperatures> _temperatures;

    public TemperaturesDeviceResponse() {
        super();
    }

    public List<Temperatures> getTemperatures() {
        return _temperatures;
    }

    public void setTemperatures(List<Temperatures> temperatures) {
        _temperatures = temperatures;
    }

}
