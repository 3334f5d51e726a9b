// Stand-in for androidx.core.app.JobIntentService (AndroidX core, not served by any registry).
// Works the way the pre-API-26 form did: enqueueWork starts the service with the intent, and the
// service hands each started intent, one at a time and in the order they came, to onHandleWork on
// its single worker thread. When the queue runs dry the service stops itself.
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayDeque;

public abstract class JobIntentService extends Service {

    private final ArrayDeque<Work> queue = new ArrayDeque<>();
    private boolean destroyed;

    private static final class Work {
        final Intent intent;
        final int startId;

        Work(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }
    }

    /**
     * Starts the service cls with the work intent. The job id names the job on later platforms;
     * starting the service does not need it.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // The job id is ignored in this stub, while AndroidX throws IllegalArgumentException when
        // one service class is enqueued with two different ids.
        work.setComponent(new ComponentName(context, cls));
        // This always starts a plain service and takes no wake lock, while AndroidX schedules a
        // job on API 26 and above and holds a wake lock below that.
        context.startService(work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }, getClass().getSimpleName()).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            queue.add(new Work(intent, startId));
            queue.notifyAll();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Work still queued is dropped; the item being handled runs to its end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (queue) {
            destroyed = true;
            queue.clear();
            queue.notifyAll();
        }
    }

    protected abstract void onHandleWork(Intent intent);

    private void processQueue() {
        while (true) {
            Work work;
            synchronized (queue) {
                while (queue.isEmpty() && !destroyed) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (destroyed) {
                    return;
                }
                work = queue.poll();
            }
            onHandleWork(work.intent);
            synchronized (queue) {
                // The last start handled and nothing newer queued: the service is done.
                if (queue.isEmpty()) {
                    stopSelf(work.startId);
                }
            }
        }
    }
}
