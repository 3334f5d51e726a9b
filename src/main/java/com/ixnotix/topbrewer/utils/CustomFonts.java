/*
 * Loads a font by bare name from the assets fonts folder and caches each loaded typeface in a
 * static map, so repeat calls return the same object; getTypeface reads and writes the map only
 * while holding its lock.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class CustomFonts {

    private static final String ASSET_FOLDER = "fonts/";
    private static final String[] FONT_TYPES = {".otf", ".ttf"};
    public final static Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String fontName) {
        synchronized (_fonts) {
            if (_fonts.containsKey(fontName)) {
                return _fonts.get(fontName);
            }

            Typeface typeface = null;
            // Tries .otf before .ttf and keeps the first that loads; if neither loads, null is
            // returned and nothing is cached, so the next call retries both.
            for (String fontType : FONT_TYPES) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), ASSET_FOLDER + fontName + fontType);
                } catch (RuntimeException e) {
                    // no asset with this suffix
                    typeface = null;
                }
                if (typeface != null) {
                    _fonts.put(fontName, typeface);
                    break;
                }
            }

            return typeface;
        }
    }

}
