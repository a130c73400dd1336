/*
 * Reads the bundled catalog once, at construction, into Entry objects and hands out the live list.
 * Each Entry keeps its JSON object and builds its DownloadTask lazily from it. Every screen that
 * binds an entry therefore shares one task, with its state and listeners. Entries made with the
 * public constructor carry only the keys and texts they are given.
 */
package catalog;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.DownloadTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The guides the app offers, from assets/catalog.json, in order.
 */
public class GuideCatalog {
    private final ArrayList entries = new ArrayList();

    public GuideCatalog(Context context) {
        // Any read or parse failure throws IllegalStateException, so a bad catalog stops the app
        // at start rather than showing an empty list.
        try (InputStream in = context.getAssets().open("catalog.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                entries.add(new Entry(context, list.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog.json", e);
        }
    }

    public List getEntries() {
        // The live list, not a copy.
        return entries;
    }

    public static class Entry {
        private final Context context;
        private final JSONObject json;
        private final int type;
        private final String sessionKey;
        private final boolean simpleBanner;
        private final int nearMeMode;
        /**
         * Not final: setTitle and setSubtitle may change what screens show for this entry.
         */
        private String title;
        private String subtitle;
        private DownloadTask downloadTask;

        Entry(Context context, JSONObject json) {
            this.context = context;
            this.json = json;
            // Missing keys fall back to org.json defaults: 0, false or the empty string.
            type = json.optInt("type");
            sessionKey = json.optString("session");
            simpleBanner = json.optBoolean("simpleBanner");
            nearMeMode = json.optInt("nearMe");
            title = json.optString("title");
            subtitle = json.optString("subtitle");
        }

        /**
         * An entry that is no catalog guide, such as one opened from a POI: it has a simple banner
         * and no download.
         */
        public Entry(int type, String sessionKey, String title, String subtitle, int nearMeMode) {
            this.context = null;
            this.json = null;
            this.type = type;
            this.sessionKey = sessionKey;
            this.simpleBanner = true;
            this.nearMeMode = nearMeMode;
            this.title = title;
            this.subtitle = subtitle;
        }

        public int getType() {
            return type;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public boolean hasSimpleBanner() {
            return simpleBanner;
        }

        public int getNearMeMode() {
            return nearMeMode;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        /**
         * The same task each time.
         */
        public DownloadTask getDownloadTask() {
            // Built on the first call from the stored context and JSON; later calls return that
            // object.
            if (downloadTask == null) {
                downloadTask = new DownloadTask(context, json);
            }
            return downloadTask;
        }
    }
}
