/*
 * Checks that updates are downloaded and staged into the server's update folder, with the old jar
 * first copied to CompatGuard's backups folder. This is tested both automatically after a scan
 * with auto-update on, and one plug-in at a time with /cg update. stagedYml reads the plugin.yml
 * inside a staged or backed-up jar so that its version can be checked.
 */
package dev.ray.compatguard.updater;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ray.compatguard.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class UpdateInstallerTest {

    @TempDir Path dir;

    private static String stagedYml(Path jar) throws Exception {
        try (JarFile file = new JarFile(jar.toFile())) {
            return new String(file.getInputStream(file.getEntry("plugin.yml")).readAllBytes());
        }
    }

    @Test
    void autoUpdateBacksUpStagesEachDownloadableUpdateAndTellsAdmins() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hub", "1.0", "Dummy", "").plugin("Pinned", "1.0", "Dummy", "")
                .githubRelease("acme/hub", "Hub", "1.2")
                .file("web/updates.example.com/pinned.txt", "2.0")
                .sources("  Hub: {type: github, repo: acme/hub}\n"
                        + "  Pinned: {type: manual, manual-url: 'https://updates.example.com/pinned.txt'}\n")
                .config("scan-on-startup: false\nauto-update: true\nauto-detect-sources: false\n")
                .start();
        StandInPlayer alex = t.join("Alex", true);

        // scan-on-startup is off, so this scan starts the checks whose results the auto-update
        // acts on.
        t.console("cg scan", "Total plugins");
        t.await(() -> alex.shown.stream().anyMatch(l -> l.contains("[AutoUpdate]")));

        // Pinned has an update to 2.0, but a manual source gives no download URL. It is therefore
        // neither staged nor counted as failed.
        assertTrue(alex.shown.contains("[CompatGuard] [AutoUpdate] 1 staged, 0 failed. Restart to apply."));
        assertTrue(stagedYml(dir.resolve("plugins/update/Hub.jar")).contains("version: 1.2"));
        // The backup is named after the plug-in and its installed version, and it holds the 1.0
        // plugin.yml.
        assertTrue(stagedYml(dir.resolve("plugins/CompatGuard/backups/Hub-1.0.jar")).contains("version: 1.0"));
        assertFalse(Files.exists(dir.resolve("plugins/update/Pinned.jar")));
    }

    @Test
    void cgUpdateStagesOneUpdateOrSaysWhyItCannot() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hub", "1.0", "Dummy", "").plugin("Pinned", "1.0", "Dummy", "")
                .githubRelease("acme/hub", "Hub", "1.2").githubRelease("acme/cg", "CompatGuard", "9.0")
                .sources("  Hub: {type: github, repo: acme/hub}\n  CompatGuard: {type: github, repo: acme/cg}\n")
                .config("backup-before-update: false\nauto-detect-sources: false\n")
                .start();
        t.awaitChecks();
        StandInPlayer alex = t.join("Alex", true);

        // The lower-case name finds Hub.
        t.run(alex, "cg update hub", "Restart to apply.");
        assertTrue(Files.exists(dir.resolve("plugins/update/Hub.jar")));
        // backup-before-update is false, so no backups folder is created at all.
        assertFalse(Files.exists(dir.resolve("plugins/CompatGuard/backups")));

        // Pinned has no sources.yml entry here and detection is off, so it has no source.
        t.run(alex, "cg update Pinned", "[CompatGuard] Pinned has no downloadable update (No update source configured).");
        // The test server loads CompatGuard from its classes folder, so it has no jar to replace.
        t.run(alex, "cg update CompatGuard", "Update of CompatGuard failed: Jar file of CompatGuard is unknown");
    }
}
