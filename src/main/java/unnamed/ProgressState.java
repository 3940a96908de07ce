package unnamed;

import androidx.work.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The progress a worker reports: "exportProgress" (percent) and the other values in values, turned
 * into work Data for setProgressAsync.
 */
public final class ProgressState {
    public final Map<String, Object> values;

    public ProgressState(int capacity) {
        // LinkedHashMap keeps the values in the order they were first put.
        this.values = new LinkedHashMap<>(capacity);
    }

    public void setStep(int percent) {
        // Overwrites the earlier percent and leaves the other keys in values as they are.
        values.put("exportProgress", percent);
    }

    public Data toData() {
        Data data = new Data(values);
        // Serializing once checks the values against work Data's limits. The bytes are thrown
        // away.
        Data.toByteArrayInternal(data);
        return data;
    }
}
