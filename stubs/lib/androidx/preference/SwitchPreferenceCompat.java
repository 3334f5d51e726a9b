// Stand-in for androidx.preference.SwitchPreferenceCompat (AndroidX preference, not served by any
// registry): a settings row with a switch, kept under its key in the default SharedPreferences; a
// tap on the row flips it. The summary shown follows the switch when summaryOn/summaryOff are set.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends Preference {

    private CharSequence summaryOn;
    private final CharSequence summaryOff;
    private boolean checked;
    private Switch switchView;

    /**
     * A key not stored yet is stored with the default value.
     */
    SwitchPreferenceCompat(Context context, String key, CharSequence title, CharSequence summary,
            CharSequence summaryOn, CharSequence summaryOff, boolean defaultValue) {
        super(context, key, title, summary);
        this.summaryOn = summaryOn;
        this.summaryOff = summaryOff;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        checked = preferences.getBoolean(key, defaultValue);
        if (!preferences.contains(key)) {
            preferences.edit().putBoolean(key, checked).apply();
        }
    }

    public void setSummaryOn(int summaryResId) {
        summaryOn = context.getString(summaryResId);
        refresh();
    }

    @Override
    CharSequence getSummaryText() {
        if (checked && summaryOn != null) {
            return summaryOn;
        }
        if (!checked && summaryOff != null) {
            return summaryOff;
        }
        return super.getSummaryText();
    }

    @Override
    View onCreateWidget() {
        switchView = new Switch(context);
        switchView.setClickable(false);
        switchView.setFocusable(false);
        return switchView;
    }

    @Override
    void onClick() {
        checked = !checked;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, checked).apply();
        refresh();
    }

    @Override
    void refresh() {
        super.refresh();
        if (switchView != null) {
            switchView.setChecked(checked);
        }
    }
}
