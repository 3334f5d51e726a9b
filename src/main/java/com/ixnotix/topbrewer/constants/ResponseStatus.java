/*
 * Numeric response codes that match HTTP status values: 200, 201 and 202 for success cases, and
 * 401 and 503 for failures.
 */
package com.ixnotix.topbrewer.constants;

public class ResponseStatus {

    public static final int RESPONSE_COMPLETED = 200;
    public static final int RESPONSE_CURRENT = 201;
    public static final int RESPONSE_QUEUED = 202;
    public static final int RESPONSE_UNAUTHORIZED = 401;
    public static final int RESPONSE_SERVICE_UNAVAILABLE = 503;
}
