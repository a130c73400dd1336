/*
 * Maps a guide key to its JSON file in the app's guides folder and hands back an unloaded
 * GuideSession for it. Closing has to go through here from outside the package, because
 * GuideSession.close is package-private.
 */
package session;

import android.content.Context;

import java.io.File;

/**
 * Opens the sessions of the installed guides, and keeps the near-me mode that a guide opened
 * from a list starts with.
 */
public class GuideManager {
    private final File guides;
    private int positionMode;

    public GuideManager(Context context) {
        guides = new File(context.getFilesDir(), "guides");
    }

    public GuideSession openSession(int type, String key) {
        // Nothing is read yet: the caller adds its listeners and then calls load.
        return new GuideSession(new File(guides, key + ".json"));
    }

    /**
     * Stops the session: it no longer calls its listeners.
     */
    public void closeSession(GuideSession session) {
        session.close();
    }

    /**
     * The mode is kept while the app runs; save is not used.
     */
    public void setPositionMode(int mode, boolean save) {
        positionMode = mode;
    }

    public int getPositionMode() {
        return positionMode;
    }
}
