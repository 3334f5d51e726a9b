// Stand-in for androidx.fragment.app.Fragment (AndroidX fragment, not served by any registry): a
// piece of an activity's screen that follows the activity's lifecycle, with its own view, options
// menu items and context menus.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment implements View.OnCreateContextMenuListener {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    FragmentActivity host;
    ViewGroup container;
    boolean hasOptionsMenu;
    private int state = INITIALIZING;
    private View view;

    public Fragment() {
    }

    /**
     * Nothing reads a fragment's arguments back, so they are not kept.
     */
    public void setArguments(Bundle args) {
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return host.getString(resId, formatArgs);
    }

    public View getView() {
        return view;
    }

    /**
     * Steps through the callbacks one state at a time, up or down, until the target is reached.
     * The view is made on creation and put in the container, if the fragment has one.
     */
    void moveTo(int target) {
        while (state < target) {
            state++;
            if (state == CREATED) {
                onAttach(host);
                // The saved state is always null in this stub, while AndroidX passes the state
                // saved before the activity was recreated.
                onCreate(null);
                view = onCreateView(host.getLayoutInflater(), container, null);
                if (view != null) {
                    if (container != null) {
                        container.addView(view);
                    }
                    onViewCreated(view, null);
                }
            } else if (state == STARTED) {
                onStart();
            } else {
                onResume();
            }
        }
        while (state > target) {
            // Going down, only onPause and onDestroyView are called in this stub, while AndroidX
            // also calls onStop, onDestroy and onDetach.
            if (state == RESUMED) {
                onPause();
            } else if (state == CREATED && view != null) {
                onDestroyView();
                if (container != null) {
                    container.removeView(view);
                }
                view = null;
            }
            state--;
        }
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    /**
     * Adding or dropping menu items has the activity build its options menu again.
     */
    public void setHasOptionsMenu(boolean hasMenu) {
        if (hasOptionsMenu != hasMenu) {
            hasOptionsMenu = hasMenu;
            if (host != null) {
                host.invalidateOptionsMenu();
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * A long press on the view then builds its context menu through this fragment.
     */
    public void registerForContextMenu(View view) {
        view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Started by the activity, so the result comes back to the activity's onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        // AndroidX instead delivers the result to this fragment's own onActivityResult.
        host.startActivityForResult(intent, requestCode);
    }
}
