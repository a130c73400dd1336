/*
 * Thin read-only view over a guide's JSON, held by reference, which GuideSession builds after a
 * successful load.
 */
package util;

import org.json.JSONObject;

/**
 * A guide's data: a JSON object.
 */
public class GuideData {
    private final JSONObject json;

    public GuideData(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when the key is missing.
     */
    public String getString(String key) {
        // Checking has first tells a present key apart from a missing one.
        return json.has(key) ? json.optString(key) : null;
    }

    public boolean getBoolean(String key, boolean def) {
        return json.optBoolean(key, def);
    }
}
