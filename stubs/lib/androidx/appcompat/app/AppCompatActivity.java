// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX appcompat, not served by any
// registry): a FragmentActivity whose action bar is a Toolbar from its layout. The platform's
// Toolbar action bar shows the options menu on the bar and reports the home-as-up button as
// android.R.id.home to onOptionsItemSelected.
package androidx.appcompat.app;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * The window gets no action bar of its own, so the Toolbar can take that place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Null until a Toolbar was set as the action bar.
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
