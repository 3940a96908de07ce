/*
 * Reads one path configuration from a JSON object. The name is required, because getString throws
 * JSONException when it is absent. The value falls back to optString's default. The path type
 * defaults to "absolute". The optional "path" array becomes a list of segments and stays empty
 * when the array is missing. Each array element must be an object, or getJSONObject throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPathConfig {
    public final String name;
    public final String value;
    public final String pathType;
    public final ArrayList<JsonPathSegment> paths;

    public JsonPathConfig(final JSONObject jsonObject) throws JSONException {
        this.name = Objects.requireNonNull(jsonObject.getString("name"));
        this.value = Objects.requireNonNull(jsonObject.optString("value"));
        this.pathType = Objects.requireNonNull(jsonObject.optString("path_type", "absolute"));
        final ArrayList<JsonPathSegment> list = new ArrayList<>();
        final JSONArray array = jsonObject.optJSONArray("path");
        // if we have a path specified we want to iterate over it and store it for later use
        if (array != null) {
            final int length = array.length();

            for (int i = 0; i < length; ++i) {
                JsonPathSegment pathSegment = new JsonPathSegment(Objects.requireNonNull(array.getJSONObject(i)));
                list.add(pathSegment);
            }
        }

        this.paths = list;
    }
}
