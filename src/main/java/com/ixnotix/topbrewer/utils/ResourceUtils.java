/*
 * Looks up resource IDs by name at runtime in the app's own package, for string and drawable
 * types; _context must be set before any lookup.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;

public class ResourceUtils {

    protected Context _context;

    private final String TYPE_STRING = "string";
    private final String TYPE_DRAWABLE = "drawable";

    public int getStringResourceId(String identifier) {
        return getResource(identifier, TYPE_STRING);
    }

    public int getDrawableResourceId(String identifier) {
        return getResource(identifier, TYPE_DRAWABLE);
    }

    private int getResource(String identifier, String resourceType)
    {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers
        // receive 0 rather than an exception.
        return _context.getResources().getIdentifier(identifier, resourceType, _context.getPackageName());
    }

}
