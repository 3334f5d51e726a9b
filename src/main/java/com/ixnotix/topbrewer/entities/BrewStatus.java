/*
 * Holds a brew status code and a remaining-time estimate that Simple XML reads from the optional
 * elements "bs" and "eta". When either element is absent, its field keeps the Java default of
 * zero.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class BrewStatus implements Serializable {

    private static final long serialVersionUID = -9089108088593140928L;

    @Element(name = "bs", required = false) private int _brewStatus;
    @Element(name = "eta", required = false) private double _estimatedTimeLeft;

    public void setBrewStatus(int brewStatus) {
        _brewStatus = brewStatus;
    }

    public int getBrewStatus() {
        return _brewStatus;
    }

    public void setEstimatedTimeLeft(double estimatedTimeLeft) {
        this._estimatedTimeLeft = estimatedTimeLeft;
    }

    public double getEstimatedTimeLeft() {
        return _estimatedTimeLeft;
    }

}
