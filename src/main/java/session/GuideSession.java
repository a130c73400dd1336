/*
 * Reads a guide's JSON file on one shared background thread and builds its POIs and folder combos
 * there. It then posts the result to the main thread, where the fields are set and the listeners
 * told. Only the main thread touches the session's fields, so getPois, findComboItem and getData
 * see either the empty start state or a complete load. The expected order is addListener, then
 * load; close may come at any time and stops a pending result from being applied.
 */
package session;

import android.os.Handler;
import android.os.Looper;

import location.GeoFix;
import util.GuideData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One open guide: its data file, read off the main thread, and its POIs and folder lists.
 */
public class GuideSession {
    /**
     * Static and single-threaded, so the reads of every session queue behind one another in the
     * order load is called.
     */
    private static final Executor loader = Executors.newSingleThreadExecutor();

    private final File file;
    private final ArrayList listeners = new ArrayList();
    private GuideData data;
    /**
     * Empty until a load succeeds, so lookups before that find nothing; a failed load leaves them
     * as they were.
     */
    private ArrayList pois = new ArrayList();
    private ArrayList combos = new ArrayList();
    private boolean closed;

    GuideSession(File file) {
        this.file = file;
    }

    public void addListener(GuideListener listener) {
        listeners.add(listener);
    }

    /**
     * Reads the file in the background, then tells the listeners on the main thread: the data and
     * the session's fix, or only a null fix when the file is missing or broken.
     */
    public void load() {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // Built on the worker and handed over whole, so no half-filled list is ever
                // visible on the main thread.
                final ArrayList readPois = new ArrayList();
                final ArrayList readCombos = new ArrayList();
                JSONObject json;
                try {
                    json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    JSONArray list = json.optJSONArray("pois");
                    // optJSONArray gives null for a missing or non-array key, which skips the
                    // loop.
                    for (int i = 0; (list != null) && (i < list.length()); i++) {
                        readPois.add(new Poi(list.getJSONObject(i)));
                    }
                    list = json.optJSONArray("folders");
                    for (int i = 0; (list != null) && (i < list.length()); i++) {
                        readCombos.add(new ComboItem(list.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    // A single bad entry throws JSONException and discards the whole file, so the
                    // partly filled lists are dropped too.
                    json = null;
                }
                final JSONObject loaded = json;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A session closed while its read ran gets no data and no callbacks.
                        if (!closed) {
                            loaded(loaded, readPois, readCombos);
                        }
                    }
                });
            }
        });
    }

    private void loaded(JSONObject json, ArrayList readPois, ArrayList readCombos) {
        GeoFix fix = null;
        if (json != null) {
            pois = readPois;
            combos = readCombos;
            data = new GuideData(json);
            fix = new GeoFix(json.optDouble("lat"), json.optDouble("lon"));
            // Iterates over a copy, so a listener may add listeners during its own callback.
            for (Object listener : new ArrayList(listeners)) {
                ((GuideListener) listener).onDataLoaded(this, data);
            }
        }
        // Sent whether or not the read worked, and always after every onDataLoaded.
        for (Object listener : new ArrayList(listeners)) {
            ((GuideListener) listener).onSessionLoaded(this, fix);
        }
    }

    public GuideData getData() {
        return data;
    }

    /**
     * A new list of the POIs that the filter accepts.
     */
    public List getPois(Poi.Filter filter) {
        ArrayList result = new ArrayList();
        for (Object poi : pois) {
            if (filter.accept((Poi) poi)) {
                result.add(poi);
            }
        }
        return result;
    }

    public ComboItem findComboItem(String key) {
        for (Object combo : combos) {
            if (((ComboItem) combo).key.equals(key)) {
                return (ComboItem) combo;
            }
        }
        return null;
    }

    void close() {
        closed = true;
        listeners.clear();
    }
}
