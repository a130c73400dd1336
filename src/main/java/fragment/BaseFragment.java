/*
 * Base of the screens hosted by MainActivity: on attach each takes the activity's GuideManager,
 * and each can carry the catalog entry it shows. showGuide swaps the content for a new guide
 * screen holding that entry, optionally on the back stack. openGuide builds an entry for a session
 * that a POI names and passes it to showGuide.
 */
package fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import app.MainActivity;
import app.guide.GuideListFragment;
import catalog.GuideCatalog;
import session.GuideManager;

/**
 * A screen of the app, shown in its activity's content.
 */
public abstract class BaseFragment extends Fragment {
    protected GuideManager guideManager;
    private GuideCatalog.Entry guideEntry;

    /**
     * The back-stack name of the screen.
     */
    protected abstract String getScreenName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means a subclass can only attach to MainActivity; any other host throws
        // ClassCastException.
        guideManager = ((MainActivity) context).getGuideManager();
    }

    public GuideCatalog.Entry getGuideEntry() {
        return guideEntry;
    }

    public void setGuideEntry(GuideCatalog.Entry guideEntry) {
        this.guideEntry = guideEntry;
    }

    protected void setHeaderVisibility(int visibility) {
        // Does nothing when the activity has no action bar.
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            if (visibility == View.VISIBLE) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    /**
     * Shows the guide of the entry in place of this screen; Back returns here unless replace.
     */
    protected void showGuide(GuideCatalog.Entry entry, boolean replace) {
        BaseFragment guide = GuideListFragment.newInstance();
        guide.setGuideEntry(entry);
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(android.R.id.content, guide);
        if (!replace) {
            // Named with the new screen's name, not this one's.
            transaction.addToBackStack(guide.getScreenName());
        }
        transaction.commit();
    }

    /**
     * Opens a session that a POI of parent's guide names; null texts are the parent's.
     */
    protected void openGuide(String sessionName, int sessionType, GuideCatalog.Entry parent, String title, String subtitle, boolean replace) {
        // The near-me mode comes from the manager's current position mode, not from the parent
        // entry.
        showGuide(new GuideCatalog.Entry(sessionType, sessionName,
                (title != null) ? title : parent.getTitle(),
                (subtitle != null) ? subtitle : parent.getSubtitle(),
                guideManager.getPositionMode()), replace);
    }
}
