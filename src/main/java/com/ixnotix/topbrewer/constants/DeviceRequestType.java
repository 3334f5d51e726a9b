/*
 * HTTP method strings shared by callers that build requests.
 */
package com.ixnotix.topbrewer.constants;

public class DeviceRequestType {

    public static final String GET = "GET";
    public static final String POST = "POST";
}
