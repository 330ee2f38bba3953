/*
 * Checks the compatibility scores, status bands and warning counts that the analyzer gives
 * plug-ins started on a TestServer, first under the default rules and then under a rules.yml that
 * overrides the baseline and each deduction. Each case is read back through verdict, which joins
 * score, status and warning count into one string so that a single assertion covers all three.
 */
package dev.ray.compatguard.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ray.compatguard.TestServer;
import dev.ray.compatguard.model.PluginInfo;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompatAnalyzerTest {

    @TempDir Path dir;

    /**
     * Looks the plug-in up by name, so every name passed here must have been registered with
     * plugin(...) before start.
     */
    private static String verdict(TestServer t, String name) {
        PluginInfo p = t.plugin.findByName(name);
        return p.getScore() + " " + p.getStatus() + " " + p.getWarnings().size();
    }

    @Test
    void eachRuleLowersTheScoreAddsItsWarningAndPicksTheBand() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Modern", "1", "Dummy", "api-version: '1.20'\n")
                .plugin("Older", "1", "Dummy", "api-version: '1.17'\n")
                .plugin("Ancient", "1", "Dummy", "api-version: '1.13'\n")
                .plugin("Legacy", "1", "Dummy", "")
                .plugin("WithDep", "1", "Dummy", "api-version: '1.20'\ndepend: [modern]\n")
                .plugin("Orphan", "1", "Dummy", "depend: [Vault, Modern]\n")
                .plugin("OnBroken", "1", "Dummy", "api-version: '1.20'\ndepend: [Broken]\n")
                .plugin("Broken", "1", "Failing", "api-version: '1.20'\n")
                .config("auto-check-updates: false\n")
                .start();

        assertEquals("100 SAFE 0", verdict(t, "Modern"));
        // From the baseline of 100, the expected scores imply default deductions of 15 for
        // api-version 1.17, 45 for 1.13 and 35 for no api-version, each adding one warning.
        assertEquals("85 LIKELY_SAFE 1", verdict(t, "Older"));
        assertEquals("55 REVIEW_NEEDED 1", verdict(t, "Ancient"));
        assertEquals("65 REVIEW_NEEDED 1", verdict(t, "Legacy"));
        // WithDep names modern in lower case and still loses nothing, so the dependency is matched
        // regardless of case.
        assertEquals("100 SAFE 0", verdict(t, "WithDep"));
        // Orphan loses 35 for having no api-version and 40 for the absent Vault: 100 − 35 − 40 =
        // 25, with two warnings. The listed Modern is present and costs nothing.
        assertEquals("25 HIGH_RISK 2", verdict(t, "Orphan"));
        // Depending on Broken, which is present but ends FAILED_DISABLED, costs 40 here: 100 − 40
        // = 60.
        assertEquals("60 REVIEW_NEEDED 1", verdict(t, "OnBroken"));
        assertEquals("50 FAILED_DISABLED 1", verdict(t, "Broken"));
    }

    @Test
    void bandsStartAtTheirLowerEdgeScoresAreClampedAndBlankWarningsAreSkipped() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Modern", "1", "Dummy", "api-version: '1.20'\n")
                .plugin("Legacy", "1", "Dummy", "")
                .plugin("Ancient", "1", "Dummy", "api-version: '1.13'\n")
                .plugin("Older", "1", "Dummy", "api-version: '1.17'\n")
                .plugin("Orphan", "1", "Dummy", "depend: [Vault]\n")
                .file("plugins/CompatGuard/rules.yml", "baseline-score: 150\nrules:\n"
                        + "  no-api-version: {score: -60, warning: ''}\n  below-min-safe-api: {score: -80}\n"
                        + "  below-recommended-api: {score: -110}\n  missing-dependency: {score: -200}\n")
                .config("auto-check-updates: false\n")
                .start();

        // The baseline of 150 is clamped down to 100 for Modern, which has no deductions.
        assertEquals("100 SAFE 0", verdict(t, "Modern"));
        // 150 − 60 = 90 lands on SAFE, and the rule's blank warning text adds no warning.
        assertEquals("90 SAFE 0", verdict(t, "Legacy"));
        // Ancient takes only the below-min-safe-api deduction, 150 − 80 = 70, and not the
        // below-recommended one as well.
        assertEquals("70 LIKELY_SAFE 1", verdict(t, "Ancient"));
        // 150 − 110 = 40 is expected to fall in REVIEW_NEEDED.
        assertEquals("40 REVIEW_NEEDED 1", verdict(t, "Older"));
        // 150 − 60 − 200 = −110 is clamped up to 0. Only the missing-dependency warning counts,
        // because the no-api-version warning is blank.
        assertEquals("0 HIGH_RISK 1", verdict(t, "Orphan"));
    }
}
