/*
 * Launches with no guides installed and checks for one download row per catalog entry, followed by
 * the Guides line.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class HomeListTest extends AppTest {
    @Test
    public void showsOneRowPerCatalogEntryWithTitleAndDownloadIcon() throws Exception {
        List<String> screen = launch().screen();
        assertEquals(List.of("Valley Trail / North valley line | [status_download]", "Old Mill | [status_download]", "Guides"), screen);
    }
}
