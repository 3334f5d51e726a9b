/*
 * Typed accessors over the private "DevicePreferences" SharedPreferences file. The outer class
 * reads each of the three keys as a string field that defaults to empty. edit() returns an editor
 * whose methods of the same names write those keys. The key strings in the two halves must match,
 * or writes will not be seen by reads.
 */
package com.ixnotix.topbrewer.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class DevicePreferences_
    extends SharedPreferencesHelper
{


    /**
     * Every accessor below reads from this one named file, not from the default preferences that
     * PreferenceHelper uses.
     */
    public DevicePreferences_(Context context) {
        super(context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE));
    }

    public DevicePreferences_.DevicePreferencesEditor_ edit() {
        return new DevicePreferences_.DevicePreferencesEditor_(getSharedPreferences());
    }

    /**
     * Each reader returns an empty string when the key is absent, including keys for which the
     * interface declares no default.
     */
    public StringPrefField uniqueIdentifier() {
        return stringField("uniqueIdentifier", "");
    }

    public StringPrefField menuResponse() {
        return stringField("menuResponse", "");
    }

    public StringPrefField defaultDevice() {
        return stringField("defaultDevice", "");
    }

    public static final class DevicePreferencesEditor_
        extends EditorHelper<DevicePreferencesEditor_>
    {


        /**
         * Package-private, so callers get an editor through edit(), which wraps the same
         * SharedPreferences instance.
         */
        DevicePreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<DevicePreferencesEditor_> uniqueIdentifier() {
            return stringField("uniqueIdentifier");
        }

        public StringPrefEditorField<DevicePreferencesEditor_> menuResponse() {
            return stringField("menuResponse");
        }

        public StringPrefEditorField<DevicePreferencesEditor_> defaultDevice() {
            return stringField("defaultDevice");
        }

    }

}
