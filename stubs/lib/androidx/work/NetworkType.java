// Stand-in for androidx.work.NetworkType (WorkManager, not served by any registry): the network a
// piece of work needs before it runs.
package androidx.work;

/**
 * Only two types here; WorkManager also has UNMETERED and others.
 */
public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
