/*
 * Parses one folder list from JSON: a key, a title, and an options array whose items are
 * two-string arrays, label first and data second. The required fields throw JSONException when
 * missing, so one bad option fails the whole item. labels and data are filled together, so index i
 * of each belongs to the same option.
 */
package session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A folder list of a guide: its options are label/data pairs; the first, "all", has empty data.
 */
public class ComboItem {
    public final String key;
    public final String title;
    public final ArrayList labels = new ArrayList();
    public final ArrayList data = new ArrayList();

    public ComboItem(JSONObject json) throws JSONException {
        key = json.getString("key");
        title = json.getString("title");
        JSONArray options = json.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            labels.add(options.getJSONArray(i).getString(0));
            data.add(options.getJSONArray(i).getString(1));
        }
    }
}
