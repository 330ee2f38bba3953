package dev.ray.compatguard.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalizes and compares plugin version strings.
 *
 * <p>Versions are compared part by part as numbers, so {@code 1.10 > 1.9} and a missing part
 * counts as 0, so {@code 1.2 == 1.2.0}.
 */
public final class VersionUtil {

    /** The leading dotted number of a version, e.g. "5.1.0" in "5.1.0-SNAPSHOT". */
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\d+(?:\\.\\d+)*");

    /**
     * This is a static helper class, so it has no instances.
     */
    private VersionUtil() {}

    /**
     * Trims, drops a leading v or V and keeps the leading dotted number, e.g. "v1.2.3" gives
     * "1.2.3"; text with no leading number is returned trimmed.
     */
    public static String normalize(String version) {
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        Matcher m = LEADING_NUMBER.matcher(v);
        return m.find() ? m.group() : v;
    }

    /**
     * Answers like {@code compareTo}: negative when {@code a} is older than {@code b}, 0 when
     * equal, positive when newer. A part that is not a number counts as 0.
     */
    public static int compare(String a, String b) {
        String[] pa = normalize(a).split("\\.");
        String[] pb = normalize(b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Long.compare(part(pa, i), part(pb, i));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
