package dev.ray.compatguard.updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ray.compatguard.model.VersionInfo;
import dev.ray.compatguard.util.VersionUtil;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Queries the Spiget API (an index of SpigotMC resources) for a resource's latest version.
 *
 * <p>The resource id is the number at the end of the SpigotMC resource URL, e.g.
 * {@code spigotmc.org/resources/viaversion.19254} → id = {@code 19254}.
 *
 * <p>Response format of {@code /versions/latest}:
 * <pre>
 * { "id": 512345, "name": "5.1.0", "releaseDate": 1714000000 }
 * </pre>
 * The download goes through Spiget's {@code /download} endpoint, which may redirect.
 */
public class SpigotUpdateProvider implements UpdateProvider {

    private static final String API_BASE = "https://api.spiget.org/v2/resources/";
    private static final int TIMEOUT_MS = 8_000;

    private final int resourceId;

    public SpigotUpdateProvider(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public VersionInfo fetchLatestInfo(String currentVersion) throws Exception {
        URL url = new URL(API_BASE + resourceId + "/versions/latest");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        int status = conn.getResponseCode();
        if (status != 200) {
            throw new Exception("Spiget API HTTP " + status + " for resource " + resourceId);
        }

        try (InputStreamReader reader = new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8)) {

            JsonObject latest = JsonParser.parseReader(reader).getAsJsonObject();
            String version = VersionUtil.normalize(latest.get("name").getAsString());

            return new VersionInfo(version, API_BASE + resourceId + "/download");
        }
    }

    @Override
    public String sourceType() { return "spigot"; }
}
