package dev.ray.compatguard.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attempts to automatically discover an update source (GitHub / Modrinth /
 * Spiget) for a plugin.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>Parse "website" from plugin.yml → if it is a github.com URL, assume GitHub</li>
 *   <li>Search the Modrinth API by plugin name → use first fuzzy match</li>
 *   <li>Search the Spiget API by plugin name → use first fuzzy match</li>
 * </ol>
 */
public class AutoSourceResolver {

    private static final int TIMEOUT_MS = 6_000;

    private static final Pattern GITHUB_URL_PATTERN =
            Pattern.compile("https?://(?:www\\.)?github\\.com/([A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+?)(?:/.*)?$");

    /** Default tag pattern used when inferring a GitHub source from a website URL. */
    private static final String DEFAULT_TAG_PATTERN =
            "^v?(\\d+\\.\\d+(?:\\.\\d+(?:\\.\\d+)?)?)$";

    private final Logger log;
    private final boolean verbose;

    public AutoSourceResolver(Logger log, boolean verbose) {
        this.log = log;
        this.verbose = verbose;
    }

    /**
     * Attempt to resolve an {@link UpdateProvider} for the given plugin.
     *
     * @param pluginName name as reported by plugin.yml
     * @param website    value of plugin.yml "website" field (may be empty)
     * @return a resolved provider, or {@code null} if none could be found
     */
    public UpdateProvider resolve(String pluginName, String website) {
        // 1. Try GitHub from website URL
        if (website != null && !website.isBlank()) {
            UpdateProvider gh = tryGitHub(website);
            if (gh != null) {
                debug(pluginName + ": auto-detected GitHub from website field");
                return gh;
            }
        }

        // 2. Search Modrinth
        UpdateProvider modrinth = tryModrinth(pluginName);
        if (modrinth != null) {
            debug(pluginName + ": auto-detected on Modrinth");
            return modrinth;
        }

        // 3. Search Spiget / SpigotMC
        UpdateProvider spiget = trySpiget(pluginName);
        if (spiget != null) {
            debug(pluginName + ": auto-detected on Spiget/SpigotMC");
            return spiget;
        }

        debug(pluginName + ": no update source found automatically");
        return null;
    }

    // ─── GitHub ──────────────────────────────────────────────────────────────

    private UpdateProvider tryGitHub(String website) {
        Matcher m = GITHUB_URL_PATTERN.matcher(website.trim());
        if (!m.find()) return null;

        String repo = m.group(1);
        // Sanity check: should look like "owner/repo"
        if (repo.chars().filter(c -> c == '/').count() != 1) return null;

        return new GitHubUpdateProvider(repo, DEFAULT_TAG_PATTERN);
    }

    // ─── Modrinth ────────────────────────────────────────────────────────────

    private UpdateProvider tryModrinth(String pluginName) {
        try {
            String encoded = URLEncoder.encode(pluginName, StandardCharsets.UTF_8);
            String endpoint = "https://api.modrinth.com/v2/search?query=" + encoded
                    + "&facets=[[%22project_type:plugin%22]]&limit=5";

            URL url = new URL(endpoint);
            HttpURLConnection conn = openConnection(url, "CompatGuard/0.1.0");

            if (conn.getResponseCode() != 200) return null;

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(),
                    StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray hits = root.getAsJsonArray("hits");
                if (hits == null || hits.isEmpty()) return null;

                for (JsonElement element : hits) {
                    JsonObject hit = element.getAsJsonObject();
                    String title = hit.get("title").getAsString();
                    String slug  = hit.get("slug").getAsString();
                    if (fuzzyMatch(pluginName, title)) {
                        return new ModrinthUpdateProvider(slug);
                    }
                }
            }
        } catch (Exception e) {
            debug("Modrinth search error for " + pluginName + ": " + e.getMessage());
        }
        return null;
    }

    // ─── Spiget ──────────────────────────────────────────────────────────────

    private UpdateProvider trySpiget(String pluginName) {
        try {
            String encoded = URLEncoder.encode(pluginName, StandardCharsets.UTF_8);
            String endpoint = "https://api.spiget.org/v2/search/resources/" + encoded
                    + "?field=name&size=5&page=0";

            URL url = new URL(endpoint);
            HttpURLConnection conn = openConnection(url, "CompatGuard/0.1.0");

            if (conn.getResponseCode() != 200) return null;

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(),
                    StandardCharsets.UTF_8)) {
                JsonArray results = JsonParser.parseReader(reader).getAsJsonArray();
                if (results == null || results.isEmpty()) return null;

                for (JsonElement element : results) {
                    JsonObject resource = element.getAsJsonObject();
                    String name = resource.get("name").getAsString();
                    int id = resource.get("id").getAsInt();
                    if (fuzzyMatch(pluginName, name)) {
                        return new SpigotUpdateProvider(id);
                    }
                }
            }
        } catch (Exception e) {
            debug("Spiget search error for " + pluginName + ": " + e.getMessage());
        }
        return null;
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** Normalized, case-insensitive check: equal names, or one starts with the other. */
    private boolean fuzzyMatch(String pluginName, String candidate) {
        String a = normalize(pluginName);
        String b = normalize(candidate);
        return a.equals(b) || b.startsWith(a) || a.startsWith(b);
    }

    private String normalize(String s) {
        return s.toLowerCase().replaceAll("[_\\- ]", "");
    }

    private HttpURLConnection openConnection(URL url, String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private void debug(String msg) {
        if (verbose) log.info("[AutoDetect] " + msg);
    }
}
