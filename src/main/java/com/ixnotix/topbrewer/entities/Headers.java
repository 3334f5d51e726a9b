package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * The Class Headers.
 */
public class Headers implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -2599962634263928869L;

    /** The host version. */
    @Element(name = "host_ver") private int _hostVersion;

    /** The status. */
    @Element(name = "status") private int _status;

    /**
     * Neither element is marked optional, so Simple XML rejects a header that lacks "host_ver" or
     * "status".
     */
    public Headers() {
    }

    /**
     * Gets the host version.
     * 
     * @return the hostVersion
     */
    public int getHostVersion() {
        return _hostVersion;
    }

    /**
     * Gets the status.
     * 
     * @return the status
     */
    public int getStatus() {
        // DeviceStatusBroadcastReceiver treats status 200, 201 and 202 as an accepted order.
        return _status;
    }

    /**
     * Sets the host version.
     * 
     * @param hostVersion the hostVersion to set
     */
    public void setHostVersion(int hostVersion) {
        this._hostVersion = hostVersion;
    }

    /**
     * Sets the status.
     * 
     * @param status the status to set
     */
    public void setStatus(int status) {
        this._status = status;
    }
}
