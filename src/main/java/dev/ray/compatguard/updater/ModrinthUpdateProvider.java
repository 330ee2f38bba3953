/*
 * Looks up a Modrinth project by slug, reads its version list and returns the version number and a
 * download URL of the first entry as a VersionInfo. fetchLatestInfo makes a single request and
 * throws on a non-200 status or an empty list. It makes no version comparison and does not use
 * currentVersion: the first element the API returns is taken as the latest. The slug, fixed at
 * construction, is the only state, and sourceType labels the result "modrinth".
 */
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

/**
 * Queries the Modrinth public API to find the latest plugin version and its download URL.
 *
 * <p>The slug is the short name shown in the Modrinth project URL, e.g.
 * {@code https://modrinth.com/plugin/viaversion} → slug = {@code viaversion}.
 *
 * <p>Response format:
 * <pre>
 * [ { "version_number": "5.1.0", "files": [ { "url": "https://…jar", "primary": true } ] } ]
 * </pre>
 */
public class ModrinthUpdateProvider implements UpdateProvider {

    private static final String API_BASE = "https://api.modrinth.com/v2/project/";
    private static final int TIMEOUT_MS = 8_000;

    private final String slug;

    public ModrinthUpdateProvider(String slug) {
        this.slug = slug;
    }

    @Override
    public VersionInfo fetchLatestInfo(String currentVersion) throws Exception {
        // limit=5 caps the rows returned, but only index 0 is read below.
        String endpoint = API_BASE + slug + "/version?limit=5";
        URL url = new URL(endpoint);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent",
                "CompatGuard/0.1.0 (contact via GitHub)");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        // getResponseCode sends the request; any status but 200, redirects included, becomes an
        // exception naming the status and slug.
        int status = conn.getResponseCode();
        if (status != 200) {
            throw new Exception("Modrinth API HTTP " + status + " for slug=" + slug);
        }

        try (InputStreamReader reader = new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8)) {

            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            if (array.isEmpty()) {
                throw new Exception("Modrinth returned no versions for " + slug);
            }

            JsonObject first = array.get(0).getAsJsonObject();
            String version = VersionUtil.normalize(first.get("version_number").getAsString());

            // Find the primary file
            String downloadUrl = null;
            // With no files array, or an empty one, downloadUrl stays null and the VersionInfo
            // carries a null URL.
            if (first.has("files") && first.getAsJsonArray("files").size() > 0) {
                JsonArray files = first.getAsJsonArray("files");
                for (JsonElement fileElem : files) {
                    JsonObject file = fileElem.getAsJsonObject();
                    // A file with no "primary" key counts as not primary.
                    boolean primary = file.has("primary") && file.get("primary").getAsBoolean();
                    String fileUrl = file.get("url").getAsString();
                    // Example: files [A without a primary flag, B with primary=true] sets A as the
                    // fallback, then B replaces it and ends the loop. If no file is primary, A
                    // stays.
                    if (primary) {
                        downloadUrl = fileUrl;
                        break;
                    }
                    // Fallback: first file = best guess
                    if (downloadUrl == null) downloadUrl = fileUrl;
                }
            }

            return new VersionInfo(version, downloadUrl);
        }
    }

    @Override
    public String sourceType() { return "modrinth"; }
}
