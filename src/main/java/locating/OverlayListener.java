/*
 * Receives the overlay's active and success state, and each smoothed point with its bearing.
 */
package locating;

import geometry.Point;

public interface OverlayListener {
    void onStateChanged(LocatingOverlay sender, boolean active, boolean bSuccess);

    void onLocationChanged(LocatingOverlay sender, Point p, float rotation);
}
