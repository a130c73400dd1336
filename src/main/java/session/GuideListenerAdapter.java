/*
 * Empty GuideListener, so a subclass overrides only the callback it needs; both do nothing here.
 */
package session;

import location.GeoFix;
import util.GuideData;

public class GuideListenerAdapter implements GuideListener {
    @Override
    public void onDataLoaded(GuideSession session, GuideData data) {
    }

    @Override
    public void onSessionLoaded(GuideSession session, GeoFix fix) {
    }
}
