package dev.ray.compatguard.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Downloads a plugin JAR from a remote URL to a local path.
 *
 * <p>Streams the file in 8 KB chunks to avoid loading large files into RAM.
 * Follows up to 5 redirects manually.
 * All connections are bound to HTTPS.
 * Uses a 30-second timeout per hop.
 * Hard limit: 50 MB per file.
 */
public class PluginDownloader {

    /** Maximum allowed download size: 50 MB. */
    public static final long MAX_BYTES = 50L * 1024 * 1024;

    private static final int TIMEOUT_MS = 30_000;
    private static final int MAX_REDIRECTS = 5;

    private PluginDownloader() {}

    /**
     * Download a file from {@code downloadUrl} and write it to {@code destination}.
     *
     * @param downloadUrl HTTPS download URL (must start with {@code https://})
     * @param destination local file to write; missing parent directories are created
     * @param log         logger for progress messages
     * @throws Exception if the URL is invalid, times out, or is too large
     */
    public static void download(String downloadUrl, File destination, Logger log) throws Exception {
        if (downloadUrl == null || downloadUrl.isBlank()) {
            throw new Exception("Download URL is null or empty");
        }

        String currentUrl = downloadUrl;
        HttpURLConnection conn = null;

        // Follow redirects manually so we can enforce HTTPS on every hop
        for (int hops = 0; hops < MAX_REDIRECTS; hops++) {
            if (!currentUrl.startsWith("https://")) {
                throw new Exception("Refusing non-HTTPS download URL: " + currentUrl);
            }

            conn = (HttpURLConnection) new URL(currentUrl).openConnection();
            conn.setInstanceFollowRedirects(false); // handle manually
            conn.setRequestProperty("User-Agent", "CompatGuard/0.1.0");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // Success — read from this connection
                break;
            } else if (code == 301 || code == 302 || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new Exception("Redirect with no Location header");
                // Handle relative redirects
                if (location.startsWith("/")) {
                    currentUrl = new URL(new URL(currentUrl), location).toString();
                } else {
                    currentUrl = location;
                }
            } else {
                conn.disconnect();
                throw new Exception("HTTP " + code + " downloading " + currentUrl);
            }

            // The last allowed hop was still a redirect: the connection holds no file
            if (hops == MAX_REDIRECTS - 1) {
                throw new Exception("Too many redirects for " + downloadUrl);
            }
        }

        if (conn == null) throw new Exception("Could not establish connection to " + downloadUrl);

        long contentLength = conn.getContentLengthLong();
        if (contentLength > MAX_BYTES) {
            conn.disconnect();
            throw new Exception("Remote file too large (" + contentLength + " bytes > 50 MB limit)");
        }

        log.info("[Downloader] Downloading from " + currentUrl);

        // Write to a .tmp file first, then rename
        File tmpFile = new File(destination.getParentFile(), destination.getName() + ".tmp");
        tmpFile.getParentFile().mkdirs();

        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(tmpFile)) {

            byte[] buf = new byte[8192];
            long totalRead = 0;
            int read;
            while ((read = in.read(buf)) != -1) {
                totalRead += read;
                if (totalRead > MAX_BYTES) {
                    tmpFile.delete();
                    throw new Exception("Download exceeded 50 MB limit, aborting");
                }
                out.write(buf, 0, read);
            }
        } finally {
            conn.disconnect();
        }

        // Replace the destination: e.g. ViaVersion.jar.tmp → ViaVersion.jar
        if (destination.exists()) destination.delete();
        if (!tmpFile.renameTo(destination)) {
            tmpFile.delete();
            throw new Exception("Failed to move downloaded file to " + destination.getPath());
        }

        log.info("[Downloader] Saved " + destination.length() + " bytes → " + destination.getPath());
    }
}
