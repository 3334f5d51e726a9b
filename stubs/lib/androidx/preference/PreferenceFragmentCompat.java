// Stand-in for androidx.preference.PreferenceFragmentCompat (AndroidX preference, not served by any
// registry): a fragment that lets onCreatePreferences add preference XMLs and shows their rows, one
// under the other, in a scrolling list.
package androidx.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceManager preferenceManager;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getContext());
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceManager.inflate(preferencesResId);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Preference preference : preferenceManager.getPreferences()) {
            list.addView(preference.createView());
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(list);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }
}
