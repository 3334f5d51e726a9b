// Stand-in for androidx.work.WorkManager (WorkManager, not served by any registry). Enqueued work
// runs on one background thread, in order: the worker class is created by reflection with the
// application context and WorkerParameters, and doWork runs once its network constraint is met.
// Result.retry() runs it again after a short back-off with a higher run attempt count. Unique
// work with REPLACE and cancelAllWorkByTag cancel work that has not run yet.
package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WorkManager";

    /**
     * Delay before a retried run, and between checks of an unmet constraint.
     */
    private static final long BACKOFF_MILLIS = 1000;

    private static WorkManager instance;

    private final Context context;
    /**
     * This is one thread with work kept in memory only, while WorkManager runs several workers at
     * once and keeps queued work in a database across process restarts.
     */
    private final ScheduledExecutorService executor;
    private final List<Work> works = new ArrayList<>();

    /**
     * One piece of enqueued work, from its first run to its last retry.
     */
    private final class Work implements Runnable {
        final OneTimeWorkRequest request;
        final String uniqueWorkName;
        int runAttemptCount;
        boolean cancelled;
        ScheduledFuture<?> future;

        Work(OneTimeWorkRequest request, String uniqueWorkName) {
            this.request = request;
            this.uniqueWorkName = uniqueWorkName;
        }

        @Override
        public void run() {
            synchronized (works) {
                if (cancelled) {
                    return;
                }
                if (!constraintsMet(request.getConstraints())) {
                    future = executor.schedule(this, BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
                    return;
                }
            }

            ListenableWorker.Result result;
            try {
                final ListenableWorker worker = request.getWorkerClass()
                        .getDeclaredConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.getInputData(), runAttemptCount));
                result = worker.startWork();
            } catch (Exception e) {
                Log.e(TAG, "Work " + request.getWorkerClass().getName() + " failed", e);
                result = ListenableWorker.Result.failure();
            }

            synchronized (works) {
                if (result.isRetry() && !cancelled) {
                    runAttemptCount++;
                    future = executor.schedule(this, BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
                } else {
                    works.remove(this);
                }
            }
        }
    }

    /**
     * The manager of the running application. A new application (a new process) gets a new
     * manager, and the work of the old one is dropped.
     */
    public static synchronized WorkManager getInstance() {
        final Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManager(app);
        }
        return instance;
    }

    private WorkManager(Context context) {
        this.context = context;
        this.executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void enqueue(OneTimeWorkRequest request) {
        synchronized (works) {
            schedule(new Work(request, null));
        }
    }

    /**
     * Unique work named uniqueWorkName; REPLACE is the policy: pending work of that name is
     * cancelled when the continuation is enqueued.
     */
    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy,
            OneTimeWorkRequest request) {
        // existingWorkPolicy is ignored and REPLACE always applies, unlike WorkManager, which also
        // honours KEEP and APPEND.
        return new WorkContinuation(this, uniqueWorkName, request);
    }

    /**
     * Work with the tag that has not run is dropped; a run under way finishes but is not retried.
     */
    public void cancelAllWorkByTag(String tag) {
        // Returns nothing here, not an Operation, and a run under way is not told to stop, while
        // WorkManager marks such a worker stopped.
        synchronized (works) {
            for (Work work : new ArrayList<>(works)) {
                if (work.request.getTags().contains(tag)) {
                    cancel(work);
                }
            }
        }
    }

    void enqueueReplacing(String uniqueWorkName, OneTimeWorkRequest request) {
        synchronized (works) {
            for (Work work : new ArrayList<>(works)) {
                if (uniqueWorkName.equals(work.uniqueWorkName)) {
                    cancel(work);
                }
            }
            schedule(new Work(request, uniqueWorkName));
        }
    }

    private void schedule(Work work) {
        works.add(work);
        work.future = executor.schedule(work, 0, TimeUnit.MILLISECONDS);
    }

    private void cancel(Work work) {
        work.cancelled = true;
        work.future.cancel(false);
        works.remove(work);
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.getRequiredNetworkType() == NetworkType.NOT_REQUIRED) {
            return true;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
