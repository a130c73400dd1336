/*
 * Turns near me on in an opened guide and checks the permission flow, the locating state, sorting
 * by distance from GPS fixes and the return to route order.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class NearMeTest extends AppTest {
    @Test
    public void grantedNearMeShowsDistancesNearestFirstAndOffRestoresRouteOrder() throws Exception {
        install("valley_trail", "", "");
        // Granting starts locating before any fix has come.
        List<String> screen = launch("tap Valley Trail", "tap Near me: off", "grant").screen();
        assertTrue(screen.containsAll(List.of("* Near me: on", "* Locating…")));
        run("gps 43.30 -5.90");
        // Lets three seconds pass on the main looper between the two fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the second fix moves the location half of the way: to 43.33 -5.87
        screen = run("gps 43.36 -5.84");
        // Nearest first, each with its distance in km to one decimal.
        assertEquals(List.of("* Near me: on", "Alder Café | 1.1 km", "Iron Bridge | 1.4 km", "Mill Path | 2.7 km", "Old Station | 4.1 km",
                "Valley Station | 6.9 km"), screen.subList(screen.size() - 6, screen.size()));
        screen = run("tap Near me: on");
        assertEquals(List.of("Near me: off", "Old Station", "Alder Café", "Iron Bridge", "Mill Path", "Valley Station"),
                screen.subList(screen.size() - 6, screen.size()));
    }

    @Test
    public void fixAfterNearMeIsTurnedOffChangesNothing() throws Exception {
        install("valley_trail", "", "");
        List<String> screen = launch("tap Valley Trail", "tap Near me: off", "grant", "tap Near me: on").screen();
        // Once near me is off, a fix leaves the screen exactly as it was.
        assertEquals(screen, run("gps 43.30 -5.90"));
    }

    @Test
    public void deniedShowsAlertWhoseOkOpensSettingsAndGrantThereStartsLocating() throws Exception {
        install("valley_trail", "", "");
        List<String> screen = launch("tap Valley Trail", "tap Near me: off", "deny").screen();
        // Denying shows the alert that asks the user to allow location in the settings.
        assertTrue(screen.contains("Near me needs your location. Allow it in the app's settings?"));
        assertTrue(run("tap OK").contains("(system: android.settings.APPLICATION_DETAILS_SETTINGS open; back returns)"));
        // Granting in the settings and coming back starts locating without another tap.
        assertTrue(run("grant", "back").contains("* Locating…"));
    }
}
