// Stand-in for androidx.core.view.ViewCompat (AndroidX core, not served by any registry): the view
// helper the app calls, passed on to the platform View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    private ViewCompat() {
    }

    public static void setNestedScrollingEnabled(View view, boolean enabled) {
        view.setNestedScrollingEnabled(enabled);
    }
}
