/*
 * Receives the Android activity lifecycle callbacks, records which activities are started and
 * resumed, and forwards each event to registered watchers in the order they were added. Started
 * and resumed states are lists of activity hash codes, added on start or resume and removed on
 * stop or pause, which isStarted and isResumed search. getInstance creates one shared instance
 * lazily, and the watcher list is created on the first addWatcher.
 */
package com.ixnotix.topbrewer.services.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixnotix.topbrewer.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class LifeCycleObserver implements Application.ActivityLifecycleCallbacks, ActivityStack {

    private final static String TAG = "LifeCycle";

    private static LifeCycleObserver INSTANCE = null;
    private List<Watcher> watchers;

    /**
     * Holding hash codes rather than activities keeps no activity referenced; the list can hold a
     * code twice, and each removal drops one occurrence.
     */
    private List<Integer> startedStack = new ArrayList<>();
    private List<Integer> resumedStack = new ArrayList<>();

    public static LifeCycleObserver getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LifeCycleObserver();
        }
        return INSTANCE;
    }

    @Override
    public boolean isStarted(final Activity activity) {
        return startedStack.contains(activity.hashCode());
    }

    @Override
    public boolean isResumed(final Activity activity) {
        return resumedStack.contains(activity.hashCode());
    }

    private LifeCycleObserver() {
    }

    public void addWatcher(Watcher watcher) {
        if (watchers == null) {
            watchers = new ArrayList<>(4);
        }
        watchers.add(watcher);
    }

    /**
     * Returns false when no watcher was ever added or the given one is not registered.
     */
    public boolean removeWatcher(Watcher watcher) {
        return watchers != null && watchers.remove(watcher);

    }

    private boolean hasWatchers() {
        return watchers != null && !watchers.isEmpty();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.create(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
        // Recorded before watchers run, so a watcher calling isStarted for this activity gets
        // true.
        startedStack.add(activity.hashCode());
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.start(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        resumedStack.add(activity.hashCode());
        Logger.debug(TAG, "Resumed " + activity.getClass().getSimpleName() + "@" + activity.hashCode());
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.resume(activity);
        }
    }

    public void onActivityPaused(Activity activity) {
        // Integer.valueOf selects remove(Object); a plain int would call remove(int) and delete by
        // position instead.
        resumedStack.remove(Integer.valueOf(activity.hashCode()));
        Logger.debug(TAG, "Paused  " + activity.getClass().getSimpleName() + "@" + activity.hashCode());
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.pause(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        // Removed before watchers are notified, so isStarted already reports false during their
        // stop.
        startedStack.remove(Integer.valueOf(activity.hashCode()));
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.stop(activity);
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityDestroyed(Activity activity) {
        if (!hasWatchers()) return;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            watcher.destroy(activity);
        }
    }

    public interface Watcher {

        void create(Activity activity);

        void start(Activity activity);

        void resume(Activity activity);

        void pause(Activity activity);

        void stop(Activity activity);

        void destroy(Activity activity);

    }

    /**
     * Empty defaults let a watcher override only the events it needs, as DisconnectionService and
     * MenuService do.
     */
    public static abstract class WatcherAdapter implements Watcher {
        public void create(Activity activity) {}

        public void start(Activity activity) {}

        public void resume(Activity activity) {}

        public void pause(Activity activity) {}

        public void stop(Activity activity) {}

        public void destroy(Activity activity) {}
    }

}
