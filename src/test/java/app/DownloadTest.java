/*
 * Drives downloads of the two catalog entries against the local server. It checks the row text
 * through progress, queueing, cancel, offline and failure, and which files end up in the guides
 * folder.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import y1.EventRegistry;

public class DownloadTest extends AppTest {
    private static final String ROUTE = "Valley Trail / North valley line";

    @Test
    public void tapDownloadsWithProgressThenShowsInstalled() throws Exception {
        serve("");
        launch().command("tap Valley Trail");
        // Mid-download row: a percent, and a bar of bytes written over a four-digit size starting
        // with 1.
        assertTrue(waitFor(l -> l.matches(ROUTE + " \\| Downloading \\d+% \\| \\[bar \\d+/1\\d{3}\\] \\| \\[status_default\\]")));
        assertTrue(waitFor(l -> l.equals(ROUTE + " | [status_installed]")));
        assertTrue(new File(guides, "valley_trail.json").isFile());
    }

    @Test
    public void secondDownloadWaitsInQueueThenRuns() throws Exception {
        serve("");
        // The latch holds the first download's request, so the second stays queued behind it.
        gate = new CountDownLatch(1);
        launch("tap Valley Trail", "tap Old Mill");
        // Checked without waitFor, because launch already settled after both taps.
        assertTrue(device.screen().contains("Old Mill | In queue: 1 ahead | [status_default]"));
        gate.countDown();
        assertTrue(waitFor(l -> l.equals("Old Mill | [status_installed]")));
        assertTrue(waitFor(l -> l.equals(ROUTE + " | [status_installed]")));
    }

    @Test
    public void deleteRemovesPackageAndCancelLeavesNoFile() throws Exception {
        install("valley_trail", "", "");
        serve("");
        launch("swipe Valley Trail", "tap Delete");
        assertFalse(new File(guides, "valley_trail.json").exists());
        assertEquals(ROUTE + " | [status_download]", device.screen().get(0));

        // This time the delete comes while the gate is holding the download, so it acts as a
        // cancel.
        gate = new CountDownLatch(1);
        run("tap Valley Trail", "swipe Valley Trail", "tap Delete");
        assertEquals(ROUTE + " | [status_download]", device.screen().get(0));
        gate.countDown();
        // After the gate is released, the cancelled download must leave no file behind.
        assertTrue(waitFor(l -> guides.list().length == 0));
        assertEquals(ROUTE + " | [status_download]", device.screen().get(0));
    }

    @Test
    public void quickShortFlingOpensTheRow() throws Exception {
        install("valley_trail", "", "");
        // A fling on an installed row reveals its Delete action.
        assertEquals("[Delete] | " + ROUTE + " | [status_installed]", launch("fling Valley Trail").screen().get(0));
    }

    @Test
    public void openingAGuideUnregistersTheDownloadingRow() throws Exception {
        install("old_mill", "", "");
        serve("");
        gate = new CountDownLatch(1);
        launch("tap Valley Trail");
        // Takes the registration count before a guide is opened; opening it must drop one entry.
        Map<?, ?> sources = ReflectionHelpers.getField(EventRegistry.getInstance(), "sources");
        int registered = sources.size();
        run("tap Old Mill");
        assertEquals(registered - 1, sources.size());
        gate.countDown();
        run("back"); // the download ends, so the next test's queue is empty
    }

    @Test
    public void offlineQueuedRowShowsOfflineText() throws Exception {
        serve("");
        // Goes offline before the tap, so the queued row shows the no-network text.
        launch("offline");
        device.command("tap Old Mill");
        assertTrue(device.screen().contains("Old Mill | No network | [status_default]"));
        // Restores the network state before the test ends.
        run("online");
    }

    @Test
    public void failedDownloadGoesBackToDownloadWithNoFile() throws Exception {
        // The /missing base path makes every request a 404, so the download fails at once.
        serve("/missing");
        launch("tap Valley Trail");
        // A failed download puts the row back to its download icon and leaves the folder empty.
        assertEquals(ROUTE + " | [status_download]", device.screen().get(0));
        assertEquals(0, guides.list().length);
    }
}
