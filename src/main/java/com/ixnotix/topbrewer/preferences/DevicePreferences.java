/*
 * Declares three string preferences stored together in one shared preferences file. defaultDevice
 * is the only one given an explicit empty-string default.
 */
package com.ixnotix.topbrewer.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface DevicePreferences {
	String uniqueIdentifier();
	
	String menuResponse();
	
	@DefaultString("")
	String defaultDevice();
}
