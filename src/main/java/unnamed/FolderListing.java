/*
 * Builds one page of a storage folder listing from a JSON response. Sub-folder names come from
 * "prefixes" and object names from the "name" of each "items" entry, and the given CloudStorage
 * turns each into an entry. The token for the next page is kept alongside.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderListing {
    public final ArrayList prefixes;
    public final ArrayList items;
    public final String nextPageToken;

    public FolderListing(ArrayList prefixes, ArrayList items, String nextPageToken) {
        this.prefixes = prefixes;
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static FolderListing fromJson(CloudStorage cloudStorage, JSONObject json) throws JSONException {
        ArrayList prefixList = new ArrayList();
        ArrayList itemList = new ArrayList();
        if (json.has("prefixes")) {
            JSONArray prefixArray = json.getJSONArray("prefixes");
            for (int i = 0; i < prefixArray.length(); i++) {
                String string = prefixArray.getString(i);
                // A single trailing slash is dropped before the entry is made, so "clips/front/"
                // becomes "clips/front"; a name without one is kept as is.
                if (string.endsWith("/")) {
                    string = string.substring(0, string.length() - 1);
                }
                prefixList.add(cloudStorage.createEntry(string));
            }
        }
        if (json.has("items")) {
            JSONArray itemArray = json.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                itemList.add(cloudStorage.createEntry(itemArray.getJSONObject(i).getString("name")));
            }
        }
        // A missing nextPageToken gives null, and a missing array just leaves its list empty.
        return new FolderListing(prefixList, itemList, json.optString("nextPageToken", null));
    }
}
