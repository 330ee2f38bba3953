package dev.ray.compatguard.model;

/**
 * Simple value type carrying version info fetched from an external source.
 *
 * @param version     version string as reported by the source
 * @param downloadUrl optional download URL from the source, may be {@code null}
 */
public record VersionInfo(String version, String downloadUrl) {

    /**
     * Convenience constructor for sources that do not provide a download URL.
     *
     * @param version the version string
     */
    public VersionInfo(String version) {
        this(version, null);
    }

    /**
     * Returns {@code true} when {@link #downloadUrl()} is non-null and non-blank,
     * indicating that the source offered a directly downloadable asset.
     *
     * @return {@code true} if a usable download URL is present
     */
    public boolean hasDownloadUrl() {
        // Same test as UpdateResult.isDownloadable, so a blank URL is treated the same in both
        // places.
        return downloadUrl != null && !downloadUrl.isBlank();
    }
}
