/*
 * Tests drive CompatGuard end to end through TestServer: each test writes fixture jars, config and
 * served web files, starts the server, then ticks it, joins players or dispatches commands, and
 * waits for conditions. They cover startup file creation and command registration, the hourly
 * re-scan, update prompts for operators versus other players, scan-on-join checks, and two joins
 * collapsing into one completion log.
 */
package dev.ray.compatguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class CompatGuardPluginTest {

    /**
     * JUnit supplies a fresh directory for each test, and TestServer uses it as the server root.
     */
    @TempDir Path dir;

    @Test
    void enableWritesTheThreeFilesRegistersCgAndScansOnTheFirstTick() throws Exception {
        // Two cached entries are expected: the Modern fixture and CompatGuard itself.
        TestServer t = new TestServer(dir).plugin("Modern", "1.0", "Dummy", "api-version: '1.20'\n").start();

        for (String name : List.of("config.yml", "sources.yml", "rules.yml")) {
            assertTrue(Files.exists(dir.resolve("plugins/CompatGuard/" + name)), name);
        }
        assertEquals(2, t.plugin.getCachedInfos().size());
        // Running bare "cg" shows help. The wait stops at the reload line, which is last in map
        // order, and a scan line proves the console holds the admin node.
        assertTrue(t.console("cg", "/cg reload").stream().anyMatch(l -> l.startsWith("/cg scan")));
    }

    @Test
    void autoScanIntervalScansAgainAfterThatManyHours() throws Exception {
        // One hour is 20 ticks × 3,600 seconds = 72,000 ticks. Turning off update checks leaves
        // only the scan.
        TestServer t = new TestServer(dir).config("auto-scan-interval-hours: 1\nauto-check-updates: false\n").start();
        PluginInfo first = t.plugin.getCachedInfos().get(0);

        // Tick 1 ran the startup scan; one hour is 72,000 ticks after enabling.
        for (int i = 2; i < 72_000; i++) t.server.tick();
        // After tick 71,999 the same PluginInfo object is still cached, so no re-scan has happened
        // yet.
        assertSame(first, t.plugin.getCachedInfos().get(0));
        t.server.tick();
        // Tick 72,000 replaces the cached objects with those of a new scan.
        assertNotSame(first, t.plugin.getCachedInfos().get(0));
    }

    @Test
    void viewersAreToldAfterTheChecksWithAPromptPerOutdatedPluginAndOthersAreNot() throws Exception {
        // Modern 1.0 has a GitHub release 1.2 with a jar attached, so its update is downloadable.
        // Pinned 2.0 reads 2.5 from a manual URL, which has no download URL, so it must be updated
        // by hand. Web paths mirror host plus path.
        TestServer t = new TestServer(dir)
                .plugin("Modern", "1.0", "Dummy", "").plugin("Pinned", "2.0", "Dummy", "")
                .githubRelease("acme/modern", "Modern", "1.2")
                .file("web/updates.example.com/pinned.txt", "2.5\n")
                .sources("  Modern: {type: github, repo: acme/modern}\n"
                        + "  Pinned: {type: manual, manual-url: 'https://updates.example.com/pinned.txt'}\n")
                .start();
        t.awaitChecks();

        // Alex joins as an operator and Bob does not.
        StandInPlayer alex = t.join("Alex", true);
        StandInPlayer bob = t.join("Bob", false);
        t.await(() -> !alex.shown.isEmpty());

        assertTrue(alex.shown.contains("  ↑ 2 update(s) available:"));
        assertTrue(alex.shown.contains("  • Modern 1.0 → 1.2 [Update] <click: /cg update Modern>"));
        assertTrue(alex.shown.contains("  • Pinned 2.0 → 2.5 (manual update)"));
        // The non-operator gets no update notice at all.
        assertTrue(bob.shown.isEmpty());
    }

    @Test
    void anAdminJoiningWithScanOnJoinIsToldOnceItsScanChecksFinishWithFailedChecksNotCountedUpToDate() throws Exception {
        // Gone's repository serves no releases, so its check fails. Modern 1.2 matches its release
        // and is the only plugin counted up to date.
        TestServer t = new TestServer(dir)
                .plugin("Modern", "1.2", "Dummy", "").plugin("Gone", "1.0", "Dummy", "")
                .githubRelease("acme/modern", "Modern", "1.2")
                .sources("  Modern: {type: github, repo: acme/modern}\n  Gone: {type: github, repo: acme/gone}\n")
                .config("scan-on-startup: false\nscan-on-join: true\nauto-detect-sources: false\n")
                .start();

        // With startup scanning off, this join is what starts the scan and its checks.
        StandInPlayer alex = t.join("Alex", true);
        t.await(() -> alex.shown.stream().anyMatch(l -> l.contains("up to date")));

        assertTrue(alex.shown.contains("  ✔ All 1 checked plugin(s) are up to date!"), alex.shown.toString());
    }

    @Test
    void twoAdminsJoiningInOneTickGetOneCompletionFromTheNewestScan() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Modern", "1.0", "Dummy", "").githubRelease("acme/modern", "Modern", "1.2")
                .sources("  Modern: {type: github, repo: acme/modern}\n")
                .config("scan-on-startup: false\nscan-on-join: true\nauto-detect-sources: false\n")
                .start();
        // The handler may be called from worker threads, so a copy-on-write list collects the
        // messages.
        List<String> done = new CopyOnWriteArrayList<>();
        t.plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { if (r.getMessage().contains("checks done")) done.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });

        t.join("Alex", true);
        // A snapshot of the scan started by Alex's join, taken before Bob's join starts another.
        List<PluginInfo> first = List.copyOf(t.plugin.getCachedInfos());
        StandInPlayer bob = t.join("Bob", true);
        t.await(() -> first.stream().noneMatch(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.PENDING)
                && bob.shown.stream().anyMatch(l -> l.contains("update(s) available")));
        // Ticking 200 ms longer gives a late second completion time to be logged before the
        // assertion.
        long settled = System.currentTimeMillis() + 200;
        t.await(() -> System.currentTimeMillis() > settled);

        // Exactly one message is expected. Modern has 1 update, and CompatGuard itself is the 1
        // plugin with no source, since auto-detect is off.
        assertEquals(List.of("[CompatGuard] Update checks done: 1 update(s), 0 up-to-date, 1 no source, 0 error(s)."), done);
    }
}
