/*
 * Sets up the app-wide services and, on a fresh start, shows the guide list; fragments reach the
 * GuideManager and the catalog through its getters.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import app.ui.list.MapListFragment;
import catalog.GuideCatalog;
import session.GuideManager;
import settings.AppSettings;
import util.Localizer;

/**
 * The start: the home list of the catalog's guide packages.
 */
public class MainActivity extends Activity {
    private GuideManager guideManager;
    private GuideCatalog catalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which restores earlier fragments whose onAttach calls
        // getGuideManager, so the manager must already exist.
        Localizer.init(this);
        AppSettings.init(this);
        guideManager = new GuideManager(this);
        catalog = new GuideCatalog(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the framework restores the earlier fragment,
            // and adding another would stack two lists.
            getFragmentManager().beginTransaction().add(android.R.id.content, new MapListFragment()).commit();
        }
    }

    public GuideManager getGuideManager() {
        return guideManager;
    }

    public GuideCatalog getCatalog() {
        return catalog;
    }
}
