// Stand-in for androidx.fragment.app.FragmentManager (AndroidX fragment, not served by any
// registry): keeps the activity's added fragments at the activity's lifecycle state, their views in
// their containers, and hands them the activity's menu calls.
package androidx.fragment.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    final FragmentActivity activity;
    private final List<Fragment> added = new ArrayList<>();
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(added);
    }

    /**
     * The fragment catches up with the activity at once: attached, created and its view put in
     * the container, then started and resumed as far as the activity is.
     */
    void add(Fragment fragment, ViewGroup container) {
        // In this stub a fragment that is already added is added a second time, while AndroidX
        // throws IllegalStateException.
        added.add(fragment);
        fragment.host = activity;
        fragment.container = container;
        fragment.moveTo(state);
    }

    void remove(Fragment fragment) {
        added.remove(fragment);
        fragment.moveTo(Fragment.INITIALIZING);
        fragment.host = null;
        fragment.container = null;
    }

    void replace(ViewGroup container, Fragment fragment) {
        for (Fragment old : getFragments()) {
            if (old.container == container) {
                remove(old);
            }
        }
        add(fragment, container);
    }

    void moveTo(int newState) {
        state = newState;
        for (Fragment fragment : getFragments()) {
            fragment.moveTo(newState);
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment fragment : getFragments()) {
            if (fragment.hasOptionsMenu) {
                fragment.onCreateOptionsMenu(menu, inflater);
                show = true;
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment fragment : getFragments()) {
            if (fragment.hasOptionsMenu && fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    boolean dispatchContextItemSelected(MenuItem item) {
        for (Fragment fragment : getFragments()) {
            if (fragment.onContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
