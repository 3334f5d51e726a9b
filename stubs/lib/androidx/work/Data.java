// Stand-in for androidx.work.Data (WorkManager, not served by any registry): the key-value input a
// worker gets.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    Data(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * The string stored under key, or null when there is none.
     */
    public String getString(String key) {
        final Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * This build has no size check, unlike WorkManager's, which throws IllegalStateException
         * once the data passes 10 KB.
         */
        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
