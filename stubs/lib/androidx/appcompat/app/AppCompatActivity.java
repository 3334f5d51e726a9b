// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX appcompat, not served by any
// registry): a FragmentActivity whose action bar is a Toolbar from its layout, or the window's own
// bar where the activity's theme asks for one. The platform action bar shows the options menu on
// the bar and reports the home-as-up button as android.R.id.home to onOptionsItemSelected.
package androidx.appcompat.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * Unless the theme asks for the window's action bar, the window gets no bar of its own, so a
     * Toolbar can take that place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the platform android:windowActionBar and accepts any theme, unlike AppCompat,
        // which throws IllegalStateException unless the theme descends from Theme.AppCompat.
        TypedArray theme = obtainStyledAttributes(new int[] {android.R.attr.windowActionBar});
        if (!theme.getBoolean(0, false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        theme.recycle();
        super.onCreate(savedInstanceState);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * The window's action bar, or the Toolbar set as the action bar; null while there is neither.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }
}
