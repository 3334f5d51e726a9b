/*
 * Loads every preference XML listed in the setting_xmls array into one settings screen. A fragment
 * built without a unique identifier, whether through newInstance(null) or the plain constructor,
 * disables the favorites switch in onStart and shows a not-supported summary.
 */
package com.ixnotix.topbrewer.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ixnotix.topbrewer.R;

public class Settings extends PreferenceFragmentCompat {

	private String _uniqueIdentifier;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		TypedArray typedArray = getResources().obtainTypedArray(R.array.setting_xmls);
		for (int i = 0; i < typedArray.length(); i++) {
			addPreferencesFromResource(typedArray.getResourceId(i, -1));
		}
		typedArray.recycle();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (_uniqueIdentifier == null) {
			SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) getPreferenceManager().
					findPreference("settings_favorites_enabled_key");
			switchPreferenceCompat.setSummaryOn(R.string.settings_favorite_not_supported);
			switchPreferenceCompat.setEnabled(false);
		}
	}

	/**
	 * The identifier is stored before the fragment starts, so onStart can check it.
	 */
	public static Settings newInstance(String uniqueIdentifier) {
		Settings settingsFragment = new Settings();
		settingsFragment._uniqueIdentifier = uniqueIdentifier;
		return settingsFragment;
	}
}
