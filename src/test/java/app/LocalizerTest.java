/*
 * Checks buildKeys, resolveText's fallback to the key itself, and split on null text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import util.Localizer;

import java.util.ArrayList;
import java.util.List;

public class LocalizerTest extends AppTest {
    @Test
    public void sectionKeysStopAtTheKeysPartsAndMissingTextsKeepTheirKey() {
        // resolveText calls getInstance, so the Localizer must be set up first.
        Localizer.init(RuntimeEnvironment.getApplication());
        List keys = Localizer.buildKeys("guide", "north", 2, new ArrayList());
        assertEquals(List.of("guideSection1", "guide_north", "guideSection2", "guide_north"), keys);
        // Adds a pair whose key has no string resource.
        keys.addAll(List.of("guidePackage", "no_such_key"));
        // guidePackage resolves to its key name, and other has no pair, so its placeholder stays.
        assertEquals("North / North / no_such_key / {other}",
                Localizer.resolveText("{guideSection1} / {guideSection2} / {guidePackage} / {other}", keys));
        assertNull(Localizer.split(null, ","));
    }
}
