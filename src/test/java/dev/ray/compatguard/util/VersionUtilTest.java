/*
 * Checks that version strings are cut down to their leading dotted number and compared one numeric
 * part at a time.
 */
package dev.ray.compatguard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void normalizeKeepsTheLeadingDottedNumber() {
        assertEquals("1.2.3", VersionUtil.normalize(" v1.2.3 "));
        assertEquals("5.1.0", VersionUtil.normalize("V5.1.0-SNAPSHOT"));
        assertEquals("2.0", VersionUtil.normalize("2.0 (build 7)"));
        // Text without a leading number is returned unchanged.
        assertEquals("latest", VersionUtil.normalize("latest"));
    }

    @Test
    void compareGoesPartByPartAsNumbers() {
        // Parts compare as numbers, so 10 is above 9 even though "10" sorts before "9" as text.
        assertTrue(VersionUtil.compare("1.10", "1.9") > 0);
        // A missing part counts as zero: 1.2 is below 1.2.1, yet equals v1.2.0.
        assertTrue(VersionUtil.compare("1.2", "1.2.1") < 0);
        assertEquals(0, VersionUtil.compare("1.2", "v1.2.0"));
        // Text without a number sorts below 0.1.
        assertTrue(VersionUtil.compare("unknown", "0.1") < 0);
    }
}
