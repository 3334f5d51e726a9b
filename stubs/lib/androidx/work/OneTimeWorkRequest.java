// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager, not served by any registry): one
// run (plus its retries) of a worker class with its input, constraints and tags.
package androidx.work;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class OneTimeWorkRequest {
    private final Class<? extends ListenableWorker> workerClass;
    private final Data inputData;
    private final Constraints constraints;
    private final Set<String> tags;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        constraints = builder.constraints;
        tags = new HashSet<>(builder.tags);
    }

    Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    Data getInputData() {
        return inputData;
    }

    Constraints getConstraints() {
        return constraints;
    }

    Set<String> getTags() {
        return tags;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = new Data(new HashMap<String, Object>());
        private Constraints constraints = new Constraints.Builder().build();
        private final Set<String> tags = new HashSet<>();

        /**
         * Unlike WorkManager, this builder does not add the worker class name as a tag, so only
         * tags given to addTag can be cancelled by tag.
         */
        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
