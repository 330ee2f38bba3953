/*
 * Drives the /cg sub-commands through the console and through joined players on a TestServer that
 * holds Modern, a plug-in with a non-ASCII name and no api-version, Broken, and CompatGuard
 * itself. It asserts on the exact lines shown. The tests cover the scan summary, the update-check
 * listing, plug-in details, the line-limited report and its UTF-8 JSON file, reloading, tab
 * completion and the refusal messages.
 */
package dev.ray.compatguard.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ray.compatguard.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class CompatGuardCommandTest {

    @TempDir Path dir;

    /**
     * Auto-detection of sources is off, so only sources.yml entries give a plug-in an update
     * source. The caller's config text is appended after that setting.
     */
    private TestServer threePlugins(String config) throws Exception {
        return new TestServer(dir)
                .plugin("Modern", "1.0", "Dummy", "api-version: '1.20'\n")
                .plugin("Ünïcödé", "1.0", "Dummy", "")
                .plugin("Broken", "1.0", "Failing", "api-version: '1.20'\n")
                .config("auto-detect-sources: false\n" + config)
                .start();
    }

    @Test
    void scanPrintsTheSummaryWithAlignedStatusLines() throws Exception {
        TestServer t = threePlugins("scan-on-startup: false\n");

        List<String> shown = t.console("cg scan", "Outdated");

        // The total of 4 counts CompatGuard alongside the three plug-ins. The 2 SAFE entries are
        // Modern and CompatGuard.
        assertTrue(shown.contains("  Total plugins: 4"));
        assertTrue(shown.contains("✅ SAFE : 2"));
        assertTrue(shown.contains("⚠ REVIEW NEEDED : 1"));
        assertTrue(shown.contains("💀 FAILED/DISABLED : 1"));
    }

    @Test
    void checkupdatesListsEachOutdatedPluginThenTheCounts() throws Exception {
        TestServer t = threePlugins("").githubRelease("acme/modern", "Modern", "1.1")
                .sources("  Modern: {type: github, repo: acme/modern}\n  Broken: {type: github, repo: acme/gone}\n");
        // The sources were written after start, so a reload is needed before the scan and the
        // check can use them.
        t.console("cg reload", "Reloaded");
        t.console("cg scan", "Outdated");
        StandInPlayer alex = t.join("Alex", true);

        List<String> console = t.console("cg checkupdates", "error(s)");
        List<String> player = t.run(alex, "cg checkupdates", "error(s)");

        assertTrue(console.contains("  • Modern 1.0 → 1.1 [github] downloadable"), console.toString());
        // Modern is the one update and acme/gone gives the one error. Ünïcödé and CompatGuard have
        // no source.
        assertTrue(console.contains("  1 update(s), 0 up to date, 2 no source, 1 error(s)"));
        // A player gets a clickable [Update] that runs /cg update for that plug-in, in place of
        // the console's source and downloadable note.
        assertTrue(player.contains("  • Modern 1.0 → 1.1 [Update] <click: /cg update Modern>"));
    }

    @Test
    void infoPrintsOnePluginsDetails() throws Exception {
        TestServer t = threePlugins("");

        // The lower-case name still finds Broken, so the lookup ignores case.
        List<String> shown = t.console("cg info broken", "Warnings");

        assertTrue(shown.contains("  Broken v1.0"));
        assertTrue(shown.contains("  Enabled:     no"));
        assertTrue(shown.contains("  Score:       50/100"));
    }

    @Test
    void reportListsTheLowestScoresUpToMaxReportLinesAndSavesUtf8Json() throws Exception {
        TestServer t = threePlugins("max-report-lines: 2\nauto-check-updates: false\n");

        List<String> shown = t.console("cg report", "JSON report saved");

        assertEquals(List.of("  Broken — 💀 FAILED/DISABLED (50/100)", "  Ünïcödé — ⚠ REVIEW NEEDED (65/100)",
                "  … and 2 more"), shown.subList(shown.indexOf("  Broken — 💀 FAILED/DISABLED (50/100)"), shown.size() - 1));
        File[] reports = dir.resolve("plugins/CompatGuard/reports").toFile().listFiles();
        JsonObject json = JsonParser.parseString(Files.readString(reports[0].toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(json.toString().contains("\"name\":\"Ünïcödé\""));
        // The JSON keeps all 4 plug-ins regardless of the line limit.
        assertEquals(4, json.getAsJsonArray("plugins").size());
    }

    @Test
    void reloadRereadsTheFilesAndForgetsCachedSources() throws Exception {
        TestServer t = threePlugins("").githubRelease("acme/modern", "Modern", "1.1");
        // Lets the startup checks finish first, so the reload has earlier results to replace.
        t.awaitChecks();

        t.file("plugins/CompatGuard/rules.yml", "baseline-score: 80\n")
                .sources("  Modern: {type: github, repo: acme/modern}\n")
                .config("max-report-lines: 0\n");
        t.console("cg reload", "Reloaded config.yml, sources.yml and rules.yml.");
        t.console("cg scan", "Outdated");
        t.awaitChecks();

        // The new baseline of 80, with no deductions, gives Modern exactly 80.
        assertEquals(80, t.plugin.findByName("Modern").getScore());
        assertTrue(t.console("cg info Modern", "Update").contains("  Update:      Update available: 1.0 → 1.1 [downloadable]"));
        assertTrue(t.console("cg report", "saved").contains("  … and 4 more"));
    }

    @Test
    void tabCompletesSubCommandsThenPluginNamesAndHelpListsThem() throws Exception {
        TestServer t = threePlugins("");
        StandInPlayer alex = t.join("Alex", true);

        t.server.console("tab Alex cg re");
        t.server.console("tab Alex cg info m");
        t.server.console("tab Alex cg report ");

        // Each completion is shown to Alex as "tab: " plus the matches joined by commas. Both
        // sub-commands starting with re match, info completes plug-in names regardless of case,
        // and report offers nothing after it.
        assertEquals(List.of("tab: report, reload", "tab: Modern", "tab: "), alex.shown);
        // Counts the help lines that start with /cg, one per sub-command.
        assertEquals(8, t.console("cg help", "/cg reload").stream().filter(l -> l.startsWith("/cg ")).count());
    }

    @Test
    void wrongUseIsAnsweredWithTheReason() throws Exception {
        TestServer t = threePlugins("scan-on-startup: false\n");
        StandInPlayer bob = t.join("Bob", false);

        // scan-on-startup is off, so report has no data until the scan on the next line.
        t.console("cg report", "No scan data yet. Run /cg scan.");
        t.console("cg scan", "Outdated");
        t.console("cg nonsense", "Unknown sub-command 'nonsense'. Try /cg help.");
        t.console("cg info", "Usage: /cg info <plugin>");
        t.console("cg update Nope", "Unknown plugin 'Nope'.");
        t.console("cg gui", "Only players can open the GUI.");
        // Bob joined with false where Alex had true, and he gets the permission refusal.
        t.run(bob, "cg gui", "I'm sorry, but you do not have permission to perform this command.");
    }
}
