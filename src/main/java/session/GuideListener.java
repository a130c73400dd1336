/*
 * Callbacks a GuideSession makes on the main thread after reading its file.
 */
package session;

import location.GeoFix;
import util.GuideData;

public interface GuideListener {
    void onDataLoaded(GuideSession session, GuideData data);

    void onSessionLoaded(GuideSession session, GeoFix fix);
}
