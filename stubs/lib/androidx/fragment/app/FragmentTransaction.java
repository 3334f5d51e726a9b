// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX fragment, not served by any
// registry): replace operations carried out when committed.
package androidx.fragment.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final List<Runnable> operations = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * The fragments shown in the container with that id make way for this one.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        operations.add(() -> manager.replace((ViewGroup) manager.activity.findViewById(containerViewId), fragment));
        return this;
    }

    /**
     * Runs the operations right away. No back stack is kept, so the answer is always -1.
     */
    public int commit() {
        // These run at once, while AndroidX commit schedules the operations on the main thread for
        // later.
        for (Runnable operation : operations) {
            operation.run();
        }
        operations.clear();
        return -1;
    }
}
