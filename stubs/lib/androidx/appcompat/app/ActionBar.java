// Stand-in for androidx.appcompat.app.ActionBar (AndroidX appcompat, not served by any registry):
// the support action bar's display options, passed on to the platform action bar the activity's
// Toolbar makes.
package androidx.appcompat.app;

/**
 * Wraps the platform bar with four methods; AndroidX's ActionBar is abstract, with many more.
 */
public class ActionBar {

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Shows the up button; pressing it reports android.R.id.home to onOptionsItemSelected.
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void hide() {
        bar.hide();
    }
}
