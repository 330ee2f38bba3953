package dev.ray.compatguard.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ray.compatguard.model.VersionInfo;
import dev.ray.compatguard.util.VersionUtil;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the GitHub Releases API to find the latest version of a plugin.
 *
 * <p>Uses the unauthenticated API (no token required).
 *
 * <p>Releases flagged as pre-release or draft are skipped, and only tags
 * matching the tag pattern are considered.
 *
 * <p>Download URL priority:
 * <ol>
 *   <li>A <code>.jar</code> asset attached to the GitHub release (excluding
 *       sources, javadoc and api jars)</li>
 *   <li>If no <code>.jar</code> asset is found, probes common
 *       <code>github.com/{repo}/releases/download/{tag}/*.jar</code> names —
 *       or {@code null} if none of them exists.</li>
 * </ol>
 */
public class GitHubUpdateProvider implements UpdateProvider {

    private static final String API_BASE = "https://api.github.com/repos/";
    private static final int TIMEOUT_MS = 10_000;

    private final String repo;
    private final Pattern tagPattern;

    public GitHubUpdateProvider(String repo, String tagPatternRegex) {
        this.repo = repo;
        this.tagPattern = Pattern.compile(tagPatternRegex);
    }

    @Override
    public VersionInfo fetchLatestInfo(String currentVersion) throws Exception {
        // Use /releases to get the release list (not just latest stable)
        // so we can respect our own tagPattern filter.
        URL url = new URL(API_BASE + repo + "/releases?per_page=15");
        HttpURLConnection conn = openConnection(url);

        int status = conn.getResponseCode();
        if (status == 403) {
            throw new Exception("GitHub rate-limited (HTTP 403) for " + repo + " — try again later");
        }
        if (status != 200) {
            throw new Exception("GitHub API returned HTTP " + status + " for " + repo);
        }

        try (InputStreamReader reader = new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8)) {

            JsonArray releases = JsonParser.parseReader(reader).getAsJsonArray();

            String bestVersion = null;
            String bestDownloadUrl = null;
            String bestTag = null;

            for (JsonElement el : releases) {
                JsonObject release = el.getAsJsonObject();

                // Skip pre-releases and drafts
                if (release.has("prerelease") && release.get("prerelease").getAsBoolean()) continue;
                if (release.has("draft") && release.get("draft").getAsBoolean()) continue;

                String tag = release.get("tag_name").getAsString();
                Matcher m = tagPattern.matcher(tag);
                if (!m.matches()) continue;

                String candidate = VersionUtil.normalize(m.group(1));

                // Keep the highest version
                if (bestVersion == null || VersionUtil.compare(candidate, bestVersion) > 0) {
                    // Find .jar asset
                    String jarUrl = null;
                    if (release.has("assets") && release.get("assets").isJsonArray()) {
                        for (JsonElement assetEl : release.getAsJsonArray("assets")) {
                            String assetName = assetEl.getAsJsonObject()
                                    .get("name").getAsString().toLowerCase();
                            if (assetName.endsWith(".jar") &&
                                    !assetName.endsWith("-sources.jar") &&
                                    !assetName.endsWith("-javadoc.jar") &&
                                    !assetName.endsWith("-api.jar")) {
                                jarUrl = assetEl.getAsJsonObject()
                                        .get("browser_download_url").getAsString();
                                break;
                            }
                        }
                    }
                    bestVersion = candidate;
                    bestDownloadUrl = jarUrl;
                    bestTag = tag;
                }
            }

            if (bestVersion == null) {
                throw new Exception("No matching releases found for " + repo);
            }

            // If no .jar asset found, try the common download URL pattern
            if (bestDownloadUrl == null && bestTag != null) {
                bestDownloadUrl = tryCommonJarPattern(repo, bestTag, bestVersion);
            }

            return new VersionInfo(bestVersion, bestDownloadUrl);
        }
    }

    /**
     * Tries the most common JAR download patterns, e.g.
     * {@code github.com/{repo}/releases/download/{tag}/{repo-name}-{version}.jar}
     * Returns {@code null} if none of the patterns works.
     */
    private String tryCommonJarPattern(String repo, String tag, String version) {
        // e.g. SkinsRestorer/SkinsRestorerX → repoName = SkinsRestorerX
        String repoName = repo.contains("/") ? repo.substring(repo.lastIndexOf('/') + 1) : repo;

        // Common patterns: {name}-{version}.jar, {name}-{version}-all.jar, {name}.jar
        String[] candidates = {
            "https://github.com/" + repo + "/releases/download/" + tag + "/" + repoName + "-" + version + ".jar",
            "https://github.com/" + repo + "/releases/download/" + tag + "/" + repoName + "-" + version + "-all.jar",
            "https://github.com/" + repo + "/releases/download/" + tag + "/" + repoName + ".jar",
        };

        for (String candidate : candidates) {
            try {
                // HEAD request — just check if the file exists, don't download
                HttpURLConnection probe = (HttpURLConnection) new URL(candidate).openConnection();
                probe.setRequestMethod("HEAD");
                probe.setInstanceFollowRedirects(true);
                probe.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
                probe.setConnectTimeout(5_000);
                probe.setReadTimeout(5_000);
                int code = probe.getResponseCode();
                probe.disconnect();
                if (code == 200 || code == 302 || code == 301) {
                    return candidate;
                }
            } catch (Exception ignored) {
                // try next pattern
            }
        }
        return null;
    }

    private HttpURLConnection openConnection(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    @Override
    public String sourceType() { return "github"; }
}
