/*
 * Holds one catalog package's install state and runs its download. download queues a job on a
 * single shared worker thread. fetch streams the package into a .part file beside the target and
 * posts progress through report; the main thread then renames the file into place and calls
 * finish, which sets the state and tells each task still in line its new place. Each download
 * carries a fresh token in job. cancel and finish clear it, and every step that finds another
 * token stops, so an ended run can't touch a newer one. Thumbnail loading is separate and notifies
 * observers.
 */
package session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import s1.ImageLoadCallback;
import settings.AppSettings;
import v1.DownloadListener;
import z1.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The guide package of one catalog entry: its download from the package server into
 * filesDir/guides/SESSION.json, and its deletion. States: 3 not installed, 6 queued,
 * 7 downloading, 4 installed. Listeners hear every change on the main thread.
 */
public class DownloadTask {
    private static final String DEFAULT_SERVER = "http://localhost:8765";

    /**
     * One thread for all tasks, so downloads never overlap and run in the order they were queued.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
    // Waiting and running downloads, in the order asked; used on the main thread only.
    private static final ArrayList queue = new ArrayList();

    private final Context context;
    private final JSONObject entry;
    private final File file;
    private final ArrayList listeners = new ArrayList();
    /**
     * Callback lists by key; the thumbnail load notifies only the list under key 2.
     */
    private final HashMap observers = new HashMap();
    private int state;
    /**
     * Whether the current download replaces an existing file; taken when the download is queued.
     */
    private boolean updating;
    private DownloadItem item;
    // The running or waiting download; a download whose token is no longer here is over.
    private volatile Object job;
    private Drawable thumbnail;
    /**
     * Stops a second load from starting while one runs. It is cleared on the main thread when the
     * load ends, so a failed load is tried again on the next call.
     */
    private boolean thumbnailLoading;

    public DownloadTask(Context context, JSONObject entry) {
        this.context = context.getApplicationContext();
        this.entry = entry;
        file = new File(new File(context.getFilesDir(), "guides"), entry.optString("session") + ".json");
        // A file already on disk counts as installed, so the state survives restarts; a leftover
        // .part file does not count.
        state = file.exists() ? 4 : 3;
    }

    public String getSectionKey() {
        return entry.optString("section");
    }

    public String getGuideKey() {
        return entry.optString("guide");
    }

    public String getPackageKey() {
        return entry.optString("package");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public int getType() {
        return entry.optInt("type");
    }

    public int getImageCount() {
        return entry.optInt("images");
    }

    public int getNoteCount() {
        return entry.optInt("notes");
    }

    public int getVideoCount() {
        return entry.optInt("videos");
    }

    public int getState() {
        return state;
    }

    public DownloadItem getItem() {
        return item;
    }

    public boolean isUpdate() {
        return updating;
    }

    public boolean isDeletable() {
        return state == 4;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Observers of key 2 hear when the thumbnail is there; it is loaded when missing.
     */
    public void addObserver(Object key, ImageLoadCallback callback) {
        if (!observers.containsKey(key)) {
            observers.put(key, new ArrayList());
        }
        ((ArrayList) observers.get(key)).add(callback);
        // Calling getThumbnail also starts the load when none is loaded. The callback is told at
        // once only when a thumbnail is already there; otherwise the load tells it later.
        if (getThumbnail() != null) {
            callback.onLoaded(key, 0);
        }
    }

    public void removeObserver(Object key, ImageLoadCallback callback) {
        if (observers.containsKey(key)) {
            ((ArrayList) observers.get(key)).remove(callback);
        }
    }

    public Drawable getThumbnail() {
        if ((thumbnail == null) && !thumbnailLoading) {
            thumbnailLoading = true;
            // Decodes off the main thread; the fields are only touched in the runnable posted
            // back.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try (InputStream in = context.getAssets().open(entry.optString("thumbnail"))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        // no thumbnail
                    }
                    final Bitmap loaded = bitmap;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailLoading = false;
                            if (loaded != null) {
                                thumbnail = new BitmapDrawable(context.getResources(), loaded);
                                // Iterates a copy, so a callback may remove itself during the
                                // loop.
                                for (Object callback : new ArrayList((ArrayList) observers.getOrDefault(2, new ArrayList()))) {
                                    ((ImageLoadCallback) callback).onLoaded(2, 0);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
        return thumbnail;
    }

    /**
     * Drops the loaded thumbnail; it is loaded again when asked.
     */
    public void release() {
        thumbnail = null;
    }

    /**
     * Queues the download; downloads run one at a time, in the order asked.
     */
    public void download() {
        // A task already queued or running ignores the call, so a second tap does not queue it
        // twice.
        if (job != null) {
            return;
        }
        final Object token = new Object();
        job = token;
        // Read here, while an old file still stands, before the fetch renames a new one over it.
        updating = file.exists();
        item = new DownloadItem();
        queue.add(this);
        // The index counts the running download too; e.g. with one running and one waiting ahead,
        // this task gets 2.
        item.setQueuePosition(queue.indexOf(this));
        setState(6);
        // fetch runs later on the shared thread; if a cancel came first, its token check makes it
        // return at once.
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                fetch(token);
            }
        });
    }

    public void cancel() {
        if (job != null) {
            // Works both while queued and while running; a running fetch sees job change and stops
            // after its current chunk.
            finish(job, false);
        }
    }

    public void delete() {
        // Only an installed package is deleted, and a failed file delete leaves the state at
        // installed.
        if ((state == 4) && file.delete()) {
            setState(3);
        }
    }

    // On the download thread.
    private void fetch(final Object token) {
        // A task cancelled while it waited in line stops here, before any network use.
        if (job != token) {
            return;
        }
        // The first report, run on the main thread, moves the state from 6 to 7.
        report(token, 0, 0, 0);
        // Bytes go to a side file, so a broken download never leaves a half-written package under
        // the name that marks it installed.
        final File part = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            // Creates the guides folder on first use.
            file.getParentFile().mkdirs();
            // The server comes from the packageServer setting, with the constant as fallback; the
            // path is the entry's package key plus .json.
            URLConnection connection = new URL(AppSettings.getInstance().getString("packageServer", DEFAULT_SERVER)
                    + "/" + getPackageKey() + ".json").openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // -1 when the server sends no length; setState then reports 0 percent, since it
                // divides only by a positive size.
                int size = connection.getContentLength();
                int written = 0;
                report(token, 3, written, size);
                byte[] buffer = new byte[1024];
                // Ends at the end of the stream, or as soon as a cancel replaces the token; a
                // cancelled run leaves done false.
                for (int n = in.read(buffer); (n > 0) && (job == token); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    written += n;
                    // One report per read of up to 1024 bytes; e.g. a 3000-byte package may report
                    // 1024, 2048 and then 3000.
                    report(token, 3, written, size);
                }
                // Checked again after the loop, since a cancel may have come during the last read.
                done = (job == token);
                if (done) {
                    report(token, 6, written, size);
                }
            }
        } catch (IOException e) {
            // Any network or file error ends as a failure, and the part file is removed below.
            done = false;
        }
        final boolean complete = done;
        // Renamed on the main thread, so that a cancel can't come between the rename and the end.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A cancel posted before this runnable has already cleared job, so the file is
                // never renamed in after listeners heard of the cancel; a failed rename also
                // counts as failure.
                if (complete && (job == token) && part.renameTo(file)) {
                    finish(token, true);
                } else {
                    part.delete();
                    finish(token, false);
                }
            }
        });
    }

    /**
     * Posts progress to the main thread. A status that differs from the item's goes out as
     * onStatusChanged, and the same status goes out as onProgress.
     */
    private void report(final Object token, final int status, final int written, final int size) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Drops reports posted before a cancel or finish, so they can't bring back the
                // progress of an ended run.
                if (job != token) {
                    return;
                }
                item.setProgress(written, size);
                if (state == 6) {
                    setState(7);
                }
                if (status != item.getStatus()) {
                    item.setStatus(status);
                    for (Object listener : new ArrayList(listeners)) {
                        ((DownloadListener) listener).onStatusChanged(DownloadTask.this, item, status);
                    }
                } else {
                    for (Object listener : new ArrayList(listeners)) {
                        ((DownloadListener) listener).onProgress(DownloadTask.this, item, written, size);
                    }
                }
            }
        });
    }

    private void finish(Object token, boolean ok) {
        // A second finish for the same run does nothing, e.g. fetch's end arriving after a cancel.
        if (job != token) {
            return;
        }
        job = null;
        queue.remove(this);
        if (!ok) {
            // Failure or cancel reaches listeners as status -1 before the state change.
            item.setStatus(-1);
            for (Object listener : new ArrayList(listeners)) {
                ((DownloadListener) listener).onStatusChanged(this, item, -1);
            }
        }
        // Success marks the package installed; failure or cancel marks it not installed.
        setState(ok ? 4 : 3);
        // Each task still in line gets its new index; e.g. after the head finishes, the task that
        // was at 2 moves to 1.
        for (Object waiting : queue) {
            DownloadTask task = (DownloadTask) waiting;
            task.item.setQueuePosition(queue.indexOf(task));
            for (Object listener : new ArrayList(task.listeners)) {
                ((DownloadListener) listener).onQueued(task, task.item, task.item.getQueuePosition());
            }
        }
    }

    private void setState(int state) {
        this.state = state;
        // e.g. 512 of 2048 bytes gives 25; with no item or no known size it gives 0.
        int percent = ((item != null) && (item.getSize() > 0)) ? item.getProgress() * 100 / item.getSize() : 0;
        for (Object listener : new ArrayList(listeners)) {
            ((DownloadListener) listener).onComplete(this, state, percent);
        }
    }

    private static void runOnMain(Runnable runnable) {
        // Lets code on any thread reach fields that only the main thread touches.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
