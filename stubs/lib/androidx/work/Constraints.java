// Stand-in for androidx.work.Constraints (WorkManager, not served by any registry): the conditions
// under which a piece of work may run.
package androidx.work;

public final class Constraints {
    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    /**
     * Package-private here, unlike WorkManager's Constraints, where this getter is public.
     */
    NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
