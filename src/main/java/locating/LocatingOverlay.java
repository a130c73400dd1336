/*
 * Wraps LocationManager GPS updates for one listener. start sets the listener and interval, clears
 * the last point and registers. pause and resume unregister and register again without losing the
 * listener or point, and destroy unregisters and drops the listener. Fixes arrive on the main
 * looper. The first fix after start is reported as success, and each later one is blended with the
 * previous point.
 */
package locating;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import geometry.Point;

/**
 * Follows the device's GPS position. Each new fix moves the reported point by the filter factor
 * of the way towards it.
 */
public class LocatingOverlay {
    private final LocationManager locationManager;
    /**
     * 1 follows every fix exactly; e.g. 0.25 moving from 10 towards 12 gives 10.5.
     */
    private float filterFactor = 1;
    private OverlayListener listener;
    private long interval;
    private Point point;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener == null) {
                return;
            }
            // The first fix since start is taken as is, since there is no earlier point to blend
            // with.
            if (point == null) {
                point = new Point(location.getLongitude(), location.getLatitude());
                listener.onStateChanged(LocatingOverlay.this, true, true);
            } else {
                point = new Point(point.x + (location.getLongitude() - point.x) * filterFactor,
                        point.y + (location.getLatitude() - point.y) * filterFactor);
            }
            listener.onLocationChanged(LocatingOverlay.this, point, location.getBearing());
        }
    };

    public LocatingOverlay(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setFilterFactor(float filterFactor) {
        this.filterFactor = filterFactor;
    }

    /**
     * Asks for a GPS fix every given seconds; the caller holds the fine-location permission.
     */
    public void start(OverlayListener listener, int seconds) {
        this.listener = listener;
        // A long multiply; the provider's minimum interval is in milliseconds.
        interval = seconds * 1000L;
        point = null;
        listener.onStateChanged(this, true, false);
        resume();
    }

    public void pause() {
        locationManager.removeUpdates(locationListener);
    }

    public void resume() {
        // Before start or after destroy there is no listener, so nothing is registered.
        if (listener != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
        }
    }

    public void destroy() {
        pause();
        listener = null;
    }
}
