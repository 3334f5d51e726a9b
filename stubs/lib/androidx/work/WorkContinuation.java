// Stand-in for androidx.work.WorkContinuation (WorkManager, not served by any registry): unique
// work begun with WorkManager.beginUniqueWork, put in the queue by enqueue().
package androidx.work;

/**
 * Here enqueue returns nothing, not an Operation, and there is no then() to chain further work.
 */
public final class WorkContinuation {
    private final WorkManager workManager;
    private final String uniqueWorkName;
    private final OneTimeWorkRequest request;

    WorkContinuation(WorkManager workManager, String uniqueWorkName, OneTimeWorkRequest request) {
        this.workManager = workManager;
        this.uniqueWorkName = uniqueWorkName;
        this.request = request;
    }

    /**
     * Cancels the pending work of the same name (REPLACE), then queues this request.
     */
    public void enqueue() {
        workManager.enqueueReplacing(uniqueWorkName, request);
    }
}
