// Stand-in for androidx.work.ListenableWorker (WorkManager, not served by any registry): the base
// of a worker WorkManager creates for one run, with its context, input and run count, and the
// Result a run ends with.
package androidx.work;

import android.content.Context;

/**
 * Here startWork returns a Result directly and is package-private, unlike WorkManager, where it is
 * public and returns a ListenableFuture.
 */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    /**
     * 0 on the first run, one more on each run after a retry.
     */
    public final int getRunAttemptCount() {
        return workerParams.getRunAttemptCount();
    }

    /**
     * Does the work on WorkManager's background thread and says how it ended.
     */
    abstract Result startWork();

    public static final class Result {
        private static final int SUCCESS = 0;
        private static final int FAILURE = 1;
        private static final int RETRY = 2;

        private final int outcome;

        private Result(int outcome) {
            this.outcome = outcome;
        }

        public static Result success() {
            return new Result(SUCCESS);
        }

        public static Result failure() {
            return new Result(FAILURE);
        }

        /**
         * The work runs again after a back-off, with a higher run attempt count.
         */
        public static Result retry() {
            return new Result(RETRY);
        }

        /**
         * This helper exists only in this stub; WorkManager's Result is abstract, with Success,
         * Failure and Retry subclasses.
         */
        boolean isRetry() {
            return outcome == RETRY;
        }
    }
}
