// Stand-in for androidx.work.ExistingWorkPolicy (WorkManager, not served by any registry): what
// enqueuing unique work does to the pending work of the same name.
package androidx.work;

/**
 * Only REPLACE is here; WorkManager also has KEEP and APPEND.
 */
public enum ExistingWorkPolicy {
    /**
     * The pending work of that name is cancelled and the new work takes its place.
     */
    REPLACE
}
