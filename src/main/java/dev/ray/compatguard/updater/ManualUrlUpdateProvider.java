package dev.ray.compatguard.updater;

import dev.ray.compatguard.model.VersionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the latest version from a plain-text URL the server owner chose ({@code manual-url} in
 * sources.yml).
 *
 * <p>The first non-blank line of the answer, trimmed, is the version, e.g. a file holding
 * {@code 2.4.1}. No download URL is known, so such an update is shown but never staged.
 */
public class ManualUrlUpdateProvider implements UpdateProvider {

    private static final int TIMEOUT_MS = 8_000;

    private final String url;

    public ManualUrlUpdateProvider(String url) {
        this.url = url;
    }

    @Override
    public VersionInfo fetchLatestInfo(String currentVersion) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        int status = conn.getResponseCode();
        if (status != 200) {
            throw new Exception("Manual URL returned HTTP " + status + " for " + url);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8))) {

            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) return new VersionInfo(line.trim());
            }
            throw new Exception("Manual URL returned no version: " + url);
        }
    }

    @Override
    public String sourceType() { return "manual"; }
}
