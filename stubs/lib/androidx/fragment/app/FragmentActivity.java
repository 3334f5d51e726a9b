// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX fragment, not served by any
// registry): an activity that drives its fragments through its own lifecycle, passes its options
// and context menus on to them, and is a LifecycleOwner.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class FragmentActivity extends Activity implements LifecycleOwner {

    private final FragmentManager fragmentManager = new FragmentManager(this);
    private final HostLifecycle lifecycle = new HostLifecycle(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
        // Fragments are not brought back after a recreation in this stub, while AndroidX restores
        // the ones it saved.
        fragmentManager.moveTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.moveTo(Fragment.STARTED);
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentManager.moveTo(Fragment.RESUMED);
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.moveTo(Fragment.STARTED);
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.moveTo(Fragment.CREATED);
        lifecycle.handle(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentManager.moveTo(Fragment.INITIALIZING);
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
    }

    /**
     * Fragments that asked for an options menu add their items after the activity's own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        return fragmentManager.dispatchCreateOptionsMenu(menu, getMenuInflater()) || show;
    }

    /**
     * Reached when the activity did not handle the item itself (its override calls super).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return fragmentManager.dispatchOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Fragments are asked only when the activity's override calls super, while AndroidX asks
        // them whenever the activity returns false.
        return fragmentManager.dispatchContextItemSelected(item) || super.onContextItemSelected(item);
    }
}
