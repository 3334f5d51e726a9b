// Stand-in for the lifecycle registry of AndroidX fragment/activity (not served by any registry):
// the Lifecycle a FragmentActivity hands out, telling its observers of each lifecycle event.
package androidx.fragment.app;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class HostLifecycle extends Lifecycle {

    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    HostLifecycle(LifecycleOwner owner) {
        this.owner = owner;
    }

    /**
     * A new observer first hears the events that led to the current state, in order.
     */
    @Override
    public void addObserver(LifecycleObserver observer) {
        LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
        // Adding an observer that is already present replaces it and replays its events, while
        // AndroidX ignores the second add.
        observers.put(observer, eventObserver);
        State reached = State.INITIALIZED;
        while (reached.compareTo(state) < 0 && observers.get(observer) == eventObserver) {
            Event event = Event.upFrom(reached);
            eventObserver.onStateChanged(owner, event);
            reached = event.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * Observers may remove themselves (or others) while being told; removed ones hear no more.
     */
    void handle(Event event) {
        state = event.getTargetState();
        // Observers are told in the order they were added for every event, while AndroidX tells
        // the newest first when the state goes down.
        for (Map.Entry<LifecycleObserver, LifecycleEventObserver> entry : new ArrayList<>(observers.entrySet())) {
            if (observers.get(entry.getKey()) == entry.getValue()) {
                entry.getValue().onStateChanged(owner, event);
            }
        }
    }
}
