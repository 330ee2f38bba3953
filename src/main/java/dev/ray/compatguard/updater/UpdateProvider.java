package dev.ray.compatguard.updater;

import dev.ray.compatguard.model.VersionInfo;

/**
 * Fetches the latest version information from a remote source.
 *
 * <p>Implementations report what they know — source type, version, and a direct
 * download URL when the platform exposes one. {@link UpdateCheckService} handles
 * the version comparison and builds the {@link dev.ray.compatguard.model.UpdateResult}.
 *
 * <p>Implementations are called from async tasks.
 */
public interface UpdateProvider {

    /**
     * Fetches the latest {@link VersionInfo} for the plugin.
     *
     * @param currentVersion currently installed version
     * @return latest version and download URL, or {@code null} if unknown
     * @throws Exception on network error or API failure
     */
    VersionInfo fetchLatestInfo(String currentVersion) throws Exception;

    /**
     * Human-readable source type shown in reports.
     * Examples: {@code "github"}, {@code "modrinth"}, {@code "spigot"}, {@code "manual"}.
     */
    String sourceType();
}
