/*
 * Reads boolean feature switches from the default SharedPreferences of whatever context is passed
 * in. It also reads and writes a user identity string through the _context field. This class never
 * sets _context itself; PreferenceHelper_ fills it during its init, so the identity methods need
 * that instance.
 */
package com.ixnotix.topbrewer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.annotations.EBean;

@EBean
public class PreferenceHelper {
		
	protected Context _context;
	
	public PreferenceHelper() {		
	}
	
	public boolean isFavoritesEnabled(Context context) {
		// A missing key yields true, so the feature counts as enabled until the setting has been
		// stored.
		return getPreference(context, "settings_favorites_enabled_key", true);
	}	
	
	public boolean isCustomizationEnabled(Context context) {
		return getPreference(context, "settings_customization_enabled_key", true);
	}
	
	public boolean getPreference(Context context, String key, boolean defaultValue) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(key, defaultValue);
	}		

	public String getUserIdentity() {
		// Returns null when no identity has been stored.
		return PreferenceManager.getDefaultSharedPreferences(_context).getString("user_identity", null);
	}

	public void setUserIdentity(String userIdentity) {
		// apply() commits in the background, so this call returns before the value is written to
		// disk.
		PreferenceManager.getDefaultSharedPreferences(_context).edit().putString("user_identity", userIdentity).apply();
	}
	
}
