// Stand-in for androidx.preference.PreferenceManager (AndroidX preference, not served by any
// registry): reads preference XMLs (<PreferenceScreen> holding <SwitchPreferenceCompat> with
// android:key, title, summary, summaryOn, summaryOff and defaultValue) into preferences bound to
// the app's default SharedPreferences, and finds them by key.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreferenceManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final List<Preference> preferences = new ArrayList<>();

    PreferenceManager(Context context) {
        this.context = context;
    }

    /**
     * The same file the platform's PreferenceManager uses: the package name plus "_preferences".
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Null when no preference has that key.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    List<Preference> getPreferences() {
        return preferences;
    }

    /**
     * Adds the file's switch preferences after those already read, in file order.
     */
    void inflate(int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().endsWith("SwitchPreferenceCompat")) {
                    preferences.add(new SwitchPreferenceCompat(context, text(parser, "key").toString(),
                            text(parser, "title"), text(parser, "summary"), text(parser, "summaryOn"),
                            text(parser, "summaryOff"), parser.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false)));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read preference XML " + xmlResId, e);
        }
    }

    /**
     * The android: attribute's text, with a string resource reference resolved; null if absent.
     */
    private CharSequence text(XmlResourceParser parser, String name) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : parser.getAttributeValue(ANDROID_NS, name);
    }
}
