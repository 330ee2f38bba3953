/*
 * Checks the update verdicts from GitHub, Modrinth, Spiget and manual text-file sources against
 * JSON and text served from the TestServer's web folder. It covers picking the version and
 * download from each reply, the error message when a source cannot answer, source detection when
 * sources.yml has no entry, and which earlier results a later check reuses. Each plug-in's outcome
 * is read through result after awaitChecks.
 */
package dev.ray.compatguard.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ray.compatguard.TestServer;
import dev.ray.compatguard.model.UpdateResult;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckServiceTest {

    @TempDir Path dir;

    /** Status, latest version, source and download URL of a plug-in's last check, or its error. */
    private static String result(TestServer t, String name) {
        UpdateResult r = t.plugin.findByName(name).getUpdateResult();
        // An error shows only its message. Any other status lists the latest version, source type
        // and download URL, and a missing URL prints as null.
        return r.getStatus() == UpdateResult.Status.ERROR ? "ERROR " + r.getErrorMessage()
                : r.getStatus() + " " + r.getLatestVersion() + " " + r.getSourceType() + " " + r.getDownloadUrl();
    }

    @Test
    void manualSourcesOfEachTypeGiveTheirVerdict() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hub", "1.0.0", "Dummy", "").plugin("Rinth", "2.0", "Dummy", "")
                .plugin("Spigy", "0.9", "Dummy", "").plugin("Pinned", "1.1", "Dummy", "")
                .file("web/api.github.com/repos/acme/hub/releases", "["
                        + "{\"tag_name\":\"v1.3.0\",\"prerelease\":true,\"assets\":[]},"
                        + "{\"tag_name\":\"nightly\",\"assets\":[]},"
                        + "{\"tag_name\":\"v1.2.0\",\"assets\":[{\"name\":\"Hub-1.2.0-sources.jar\",\"browser_download_url\":\"https://x/s.jar\"},"
                        + "{\"name\":\"Hub-1.2.0.jar\",\"browser_download_url\":\"https://x/Hub.jar\"}]},"
                        + "{\"tag_name\":\"v1.1.0\",\"assets\":[]}]")
                .file("web/api.modrinth.com/v2/project/rinth/version",
                        "[{\"version_number\":\"2.0.0\",\"files\":[{\"url\":\"https://x/a.jar\"},{\"url\":\"https://x/r.jar\",\"primary\":true}]}]")
                .file("web/api.spiget.org/v2/resources/1234/versions/latest", "{\"name\":\"v1.0\"}")
                .file("web/updates.example.com/pinned.txt", "\n  1.0  \n2.0\n")
                .sources("  Hub: {type: github, repo: acme/hub}\n  Rinth: {type: MODRINTH, slug: rinth}\n"
                        + "  Spigy: {type: spigot, resource-id: 1234}\n"
                        + "  Pinned: {type: manual, manual-url: 'https://updates.example.com/pinned.txt'}\n")
                .start();
        t.awaitChecks();

        // The prerelease v1.3.0 and the tag nightly are passed over, and v1.2.0 becomes 1.2.0. Of
        // its two assets, the -sources jar is skipped in favour of Hub-1.2.0.jar.
        assertEquals("UPDATE_AVAILABLE 1.2.0 github https://x/Hub.jar", result(t, "Hub"));
        // MODRINTH in capitals is accepted. 2.0.0 equals the installed 2.0, and the file marked
        // primary wins over the first one listed.
        assertEquals("UP_TO_DATE 2.0.0 modrinth https://x/r.jar", result(t, "Rinth"));
        // The Spiget reply's v1.0 is above 0.9, and the download URL is built from the resource
        // id.
        assertEquals("UPDATE_AVAILABLE 1.0 spigot https://api.spiget.org/v2/resources/1234/download", result(t, "Spigy"));
        // The first non-blank line, trimmed, gives 1.0. The installed 1.1 is newer, which still
        // counts as up to date, and a manual source has no download URL.
        assertEquals("UP_TO_DATE 1.0 manual null", result(t, "Pinned"));
    }

    @Test
    void sourcesThatCannotAnswerGiveAnError() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hub", "1", "Dummy", "").plugin("NoTag", "1", "Dummy", "").plugin("Rinth", "1", "Dummy", "")
                .plugin("Spigy", "1", "Dummy", "").plugin("Pinned", "1", "Dummy", "").plugin("Blank", "1", "Dummy", "")
                .file("web/api.github.com/repos/acme/notag/releases", "[{\"tag_name\":\"release-2\",\"assets\":[]}]")
                .file("web/api.modrinth.com/v2/project/rinth/version", "[]")
                .file("web/updates.example.com/blank.txt", "\n \n")
                .sources("  Hub: {type: github, repo: acme/hub}\n  NoTag: {type: github, repo: acme/notag}\n"
                        + "  Rinth: {type: modrinth, slug: rinth}\n  Spigy: {type: spigot, resource-id: 77}\n"
                        + "  Pinned: {type: manual, manual-url: 'https://updates.example.com/pinned.txt'}\n"
                        + "  Blank: {type: manual, manual-url: 'https://updates.example.com/blank.txt'}\n")
                .start();
        t.awaitChecks();

        // No file is served for acme/hub, so the request answers 404.
        assertEquals("ERROR GitHub API returned HTTP 404 for acme/hub", result(t, "Hub"));
        // The only tag, release-2, does not count as a matching release.
        assertEquals("ERROR No matching releases found for acme/notag", result(t, "NoTag"));
        assertEquals("ERROR Modrinth returned no versions for rinth", result(t, "Rinth"));
        assertEquals("ERROR Spiget API HTTP 404 for resource 77", result(t, "Spigy"));
        assertEquals("ERROR Manual URL returned HTTP 404 for https://updates.example.com/pinned.txt", result(t, "Pinned"));
        // A reply holding only blank lines gives no version.
        assertEquals("ERROR Manual URL returned no version: https://updates.example.com/blank.txt", result(t, "Blank"));
    }

    @Test
    void withoutAnEntrySourcesAreDetectedFromTheWebsiteThenModrinthThenSpiget() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hubbed", "2.5", "Dummy", "website: https://github.com/acme/hubbed/\n")
                .plugin("Rinth", "1.0", "Dummy", "").plugin("Spigy_Plus", "4.0", "Dummy", "")
                .plugin("Nobody", "1.0", "Dummy", "website: https://example.com/nobody\n")
                .file("web/api.github.com/repos/acme/hubbed/releases", "[{\"tag_name\":\"v3.0\",\"assets\":[]}]")
                .file("web/github.com/acme/hubbed/releases/download/v3.0/hubbed-3.0-all.jar", "jar")
                .file("web/api.modrinth.com/v2/search", "{\"hits\":[{\"title\":\"Rinth\",\"slug\":\"rinth-mod\"}]}")
                .file("web/api.modrinth.com/v2/project/rinth-mod/version", "[{\"version_number\":\"1.5\",\"files\":[]}]")
                .file("web/api.spiget.org/v2/search/resources/Spigy_Plus", "[{\"name\":\"Spigy Plus\",\"id\":555}]")
                .file("web/api.spiget.org/v2/resources/555/versions/latest", "{\"name\":\"4.1.2\"}")
                .start();
        t.awaitChecks();

        // The website's github.com path, trailing slash included, gives the repo acme/hubbed. The
        // release lists no assets, yet the expected URL is the jar served under its
        // releases/download/v3.0 folder.
        assertEquals("UPDATE_AVAILABLE 3.0 github https://github.com/acme/hubbed/releases/download/v3.0/hubbed-3.0-all.jar",
                result(t, "Hubbed"));
        // The Modrinth search hit titled Rinth supplies the slug rinth-mod. Its version has no
        // files, so the URL is null.
        assertEquals("UPDATE_AVAILABLE 1.5 modrinth null", result(t, "Rinth"));
        // The Spiget search for Spigy_Plus returns a resource named Spigy Plus, which is accepted
        // and gives id 555.
        assertEquals("UPDATE_AVAILABLE 4.1.2 spigot https://api.spiget.org/v2/resources/555/download", result(t, "Spigy_Plus"));
        // A non-GitHub website and no search results leave Nobody without a source.
        assertEquals(UpdateResult.Status.NOT_CONFIGURED, t.plugin.findByName("Nobody").getUpdateResult().getStatus());
    }

    @Test
    void freshResultsAreReusedErrorsAreRecheckedAndIgnoredPluginsAreSkipped() throws Exception {
        TestServer t = new TestServer(dir)
                .plugin("Hub", "1.0", "Dummy", "").plugin("Late", "1.0", "Dummy", "").plugin("Quiet", "1.0", "Dummy", "")
                .githubRelease("acme/hub", "Hub", "1.2").githubRelease("acme/quiet", "Quiet", "1.2")
                .sources("  Hub: {type: github, repo: acme/hub}\n  Late: {type: github, repo: acme/late}\n"
                        + "  Quiet: {type: github, repo: acme/quiet}\n")
                .config("ignore: [QUIET]\n")
                .start();
        // In the first round Hub finds 1.2, while Late has no release file yet.
        t.awaitChecks();
        assertEquals("ERROR GitHub API returned HTTP 404 for acme/late", result(t, "Late"));

        // The served releases change, so a fresh fetch would now give Hub 1.0 and Late 1.1.
        t.githubRelease("acme/hub", "Hub", "1.0").githubRelease("acme/late", "Late", "1.1");
        t.console("cg checkupdates", "error(s)");

        // Hub still shows 1.2, so its earlier result was reused rather than fetched again.
        assertEquals("UPDATE_AVAILABLE 1.2 github https://github.com/acme/hub/releases/download/v1.2/Hub.jar", result(t, "Hub"));
        // Late's earlier error was not reused, so it was checked again and finds 1.1.
        assertEquals("UPDATE_AVAILABLE 1.1 github https://github.com/acme/late/releases/download/v1.1/Late.jar", result(t, "Late"));
        // QUIET in the ignore list matches Quiet regardless of case, and an ignored plug-in is
        // left NOT_CONFIGURED even though it has a source and a release.
        assertEquals(UpdateResult.Status.NOT_CONFIGURED, t.plugin.findByName("Quiet").getUpdateResult().getStatus());
    }
}
