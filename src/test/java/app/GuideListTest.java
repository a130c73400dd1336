/*
 * Opens installed guides from the home list and checks the banner, the POI rows, search, the
 * folder combos, nested guides and the hidden near-me button.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jgdelval.rutando.viaVerde.R;

import org.junit.Test;

import java.util.List;

public class GuideListTest extends AppTest {
    /**
     * Valley Trail's POIs in route order, the order the list shows them in when no sort is
     * applied.
     */
    private static final List<String> ROUTE = List.of("Old Station", "Alder Café", "Iron Bridge", "Mill Path", "Valley Station");

    private List<String> rows(List<String> screen) {
        // The POI rows are the lines after the near-me toggle.
        return screen.subList(screen.indexOf("Near me: off") + 1, screen.size());
    }

    @Test
    public void opensInstalledRouteWithResolvedBannerInRouteOrder() throws Exception {
        install("valley_trail", "", "");
        List<String> screen = launch("tap Valley Trail").screen();
        assertEquals(List.of("Valley Trail", "North · Valley line"), screen.subList(0, 2));
        assertEquals(ROUTE, rows(screen));
        assertTrue(device.activity.findViewById(R.id.loadingFrame).getVisibility() == View.GONE);
    }

    @Test
    public void searchFiltersByNameAndCombosByFolder() throws Exception {
        install("valley_trail", "", "");
        launch("tap Valley Trail");
        // Search ignores case, so ST matches the two stations.
        assertEquals(List.of("Old Station", "Valley Station"), rows(run("type ST")));
        assertEquals(ROUTE, rows(run("type ")));
        // Picking a kind keeps only the POIs whose folder belongs to it.
        assertEquals(List.of("Iron Bridge", "Mill Path"), rows(run("tap Kind", "tap Bridges")));
        assertEquals(List.of("Alder Café"), rows(run("tap Services", "tap Cafés")));
        // Tapping the chosen café again and then All services clears the filter.
        assertEquals(ROUTE, rows(run("tap Cafés", "tap All services")));
    }

    @Test
    public void poiWithGuideOpensNestedListWithParentBannerAndBackReturns() throws Exception {
        install("valley_trail", "", "");
        install("old_mill", "", "");
        // Mill Path carries a guide, so tapping it opens old_mill's POIs while the banner stays
        // the parent's.
        List<String> screen = launch("tap Valley Trail", "tap Mill Path").screen();
        assertEquals(List.of("Valley Trail", "North · Valley line"), screen.subList(0, 2));
        assertEquals(List.of("Mill Wheel", "Grain Store"), rows(screen));
        assertEquals(ROUTE, rows(run("back")));
    }

    @Test
    public void missingGuideFileShowsEmptyListWithoutLoadingFrame() throws Exception {
        // old_mill is not installed, so the nested session loads no data and the list stays empty.
        install("valley_trail", "", "");
        List<String> screen = launch("tap Valley Trail", "tap Mill Path").screen();
        assertEquals(List.of(), rows(screen));
        assertEquals(View.GONE, device.activity.findViewById(R.id.loadingFrame).getVisibility());
    }

    @Test
    public void simulatedDataHidesNearMeButtonKeepingItsPlace() throws Exception {
        // Inserts a simulated flag before the lat key of the stub.
        install("valley_trail", "\"lat\"", "\"simulated\": true, \"lat\"");
        launch("tap Valley Trail");
        // INVISIBLE, not GONE, so the button still takes up its space.
        assertEquals(View.INVISIBLE, device.activity.findViewById(R.id.viewNearMe).getVisibility());
    }
}
