// Stand-in for androidx.work.WorkerParameters (WorkManager, not served by any registry): what
// WorkManager hands a worker it creates: its input and how many runs came before.
package androidx.work;

public final class WorkerParameters {
    private final Data inputData;
    private final int runAttemptCount;

    WorkerParameters(Data inputData, int runAttemptCount) {
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
    }

    Data getInputData() {
        return inputData;
    }

    int getRunAttemptCount() {
        return runAttemptCount;
    }
}
