// Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (AndroidX, not served
// by any registry): broadcasts that stay inside the process. A sent intent goes to every receiver
// whose IntentFilter matches it (action, categories, data and type), on the main thread, after
// sendBroadcast has returned, whichever thread sent it.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /**
     * One manager per application: every context of the same application gets the same one.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            final Context app = context.getApplicationContext();
            // A different application context gets a new manager here, which drops the old
            // receivers, while AndroidX keeps the first manager for the whole process.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver. Broadcasts sent before but not yet delivered
     * no longer reach it.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            final Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                final Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.unregistered = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns whether any receiver matched. The matched receivers get the intent later, in the
     * order they registered, from the main looper.
     */
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG) >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matched) {
                    if (!registration.unregistered) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
