/*
 * Runs update checks for installed plugins and records one UpdateResult per plugin name, both in a
 * shared result cache and on the PluginInfo passed in. The public check methods reuse cached
 * results that are still fresh, mark the rest PENDING and hand each one to dispatchCheck.
 * dispatchCheck resolves an UpdateProvider, fetches the remote version, compares it with the
 * installed one and stores the outcome. Provider lookups are kept per plugin name in a second map,
 * so a source is built once until clearCache empties both maps. Both maps are concurrent because
 * dispatched tasks write to them while callers read.
 */
package dev.ray.compatguard.updater;

import dev.ray.compatguard.CompatGuardPlugin;
import dev.ray.compatguard.config.ConfigManager;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;
import dev.ray.compatguard.model.VersionInfo;
import dev.ray.compatguard.util.AsyncUtil;
import dev.ray.compatguard.util.VersionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * Central service that resolves versions, checks for updates, and caches results.
 *
 * <p>Source resolution priority:
 * <ol>
 *   <li>Manual entry in {@code sources.yml} (checked first, always wins)</li>
 *   <li>Auto-detection via {@link AutoSourceResolver} (when enabled)</li>
 *   <li>No source — plugin is marked NOT_CONFIGURED</li>
 * </ol>
 */
public class UpdateCheckService {

    private final CompatGuardPlugin plugin;
    private final ConfigManager     config;
    private final Logger            log;

    /**
     * Last result per plugin name. Each finished check overwrites its entry, and only clearCache
     * drops entries; the freshness test in the check methods decides whether an entry is reused.
     */
    private final Map<String, UpdateResult>    resultCache   = new ConcurrentHashMap<>();
    /**
     * Provider per plugin name, including the NO_PROVIDER sentinel for plugins with no source. The
     * sentinel is needed because ConcurrentHashMap rejects null values, and it lets a failed
     * lookup be remembered instead of repeated on every check.
     */
    private final Map<String, UpdateProvider>  providerCache = new ConcurrentHashMap<>();

    /**
     * Replaced by rebuildResolver, which passes only whether verbosity was above zero at that
     * moment, so a later verbosity change does not reach it until it is rebuilt.
     */
    private AutoSourceResolver autoResolver;

    public UpdateCheckService(CompatGuardPlugin plugin, ConfigManager config, Logger log) {
        this.plugin = plugin;
        this.config = config;
        this.log    = log;
        rebuildResolver();
    }

    /** Rebuild the auto-resolver (call after a reload so the current log verbosity takes effect). */
    public void rebuildResolver() {
        this.autoResolver = new AutoSourceResolver(log, config.getLogVerbosity() > 0);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Checks all plugins concurrently. Uses cache where still fresh. */
    public void checkAllAsync(List<PluginInfo> infos) {
        checkAllAsync(infos, null);
    }

    /**
     * Checks all plugins concurrently.
     * Uses cached results where fresh. {@code onComplete} runs on the main thread after all done.
     */
    public void checkAllAsync(List<PluginInfo> infos, @Nullable Runnable onComplete) {
        // An empty list still schedules onComplete, so a caller relying on the callback gets it
        // even when nothing is checked.
        if (infos.isEmpty()) {
            if (onComplete != null) plugin.getServer().getScheduler().runTask(plugin, onComplete);
            return;
        }

        // Cache window in milliseconds; for example, 30 minutes gives 30 × 60,000 = 1,800,000 ms.
        // The L suffix keeps the product in long arithmetic.
        long cacheMs = config.getUpdateCacheMinutes() * 60_000L;
        List<PluginInfo> needsCheck = new ArrayList<>();

        for (PluginInfo info : infos) {
            UpdateResult cached = resultCache.get(info.getName());
            // Reuse requires a finished, non-ERROR result younger than the window, so failed and
            // in-flight checks are retried on the next call while NOT_CONFIGURED results stay
            // cached like successes. With a 1,800,000 ms window, a result checked 1,000,000 ms ago
            // is reused and one checked 2,000,000 ms ago is checked again.
            if (cached != null && cached.getStatus() != UpdateResult.Status.PENDING
                    && cached.getStatus() != UpdateResult.Status.ERROR
                    && (System.currentTimeMillis() - cached.getCheckedAt()) < cacheMs) {
                info.setUpdateResult(cached);
            } else {
                needsCheck.add(info);
            }
        }

        // When every plugin came from the cache, the callback must be scheduled here because no
        // dispatched task exists to decrement the counter.
        if (needsCheck.isEmpty()) {
            if (onComplete != null) plugin.getServer().getScheduler().runTask(plugin, onComplete);
            return;
        }

        // Countdown for this batch only. Each dispatched check decrements it once from its finally
        // block, and the task that reaches zero schedules onComplete on the main thread through
        // the Bukkit scheduler.
        AtomicInteger remaining = new AtomicInteger(needsCheck.size());
        for (PluginInfo info : needsCheck) {
            // Set before dispatch so anything reading this PluginInfo in the meantime sees a check
            // in progress rather than a stale result.
            info.setUpdateResult(UpdateResult.pending());
            dispatchCheck(info, () -> {
                if (remaining.decrementAndGet() == 0 && onComplete != null) {
                    plugin.getServer().getScheduler().runTask(plugin, onComplete);
                }
            });
        }
    }

    /** Checks one plugin. Skips if cached and still fresh. */
    public void checkOneAsync(PluginInfo info) {
        long cacheMs = config.getUpdateCacheMinutes() * 60_000L;
        UpdateResult cached = resultCache.get(info.getName());
        if (cached != null && cached.getStatus() != UpdateResult.Status.PENDING
                && cached.getStatus() != UpdateResult.Status.ERROR
                && (System.currentTimeMillis() - cached.getCheckedAt()) < cacheMs) {
            info.setUpdateResult(cached);
            return;
        }
        info.setUpdateResult(UpdateResult.pending());
        dispatchCheck(info, null);
    }

    /** Clears all cached results and provider resolutions — call on reload. */
    public void clearCache() {
        // Clearing providerCache as well forces sources.yml and auto-detection to be consulted
        // again, so edited source entries take effect.
        resultCache.clear();
        providerCache.clear();
    }

    // ── Dispatch ──────────────────────────────────────────────────────────────

    private void dispatchCheck(PluginInfo info, @Nullable Runnable onDone) {
        // The lambda returns null on every path because only its side effects matter; each outcome
        // is written to both resultCache and info.
        AsyncUtil.async(plugin, () -> {
            try {
                UpdateProvider provider = resolveProvider(info);

                // Identity comparison is enough because NO_PROVIDER is a single static instance.
                if (provider == NO_PROVIDER) {
                    UpdateResult r = UpdateResult.notConfigured();
                    resultCache.put(info.getName(), r);
                    info.setUpdateResult(r);
                    return null;
                }

                VersionInfo vi = provider.fetchLatestInfo(info.getVersion());
                // A null answer is stored as ERROR, which the freshness rule never reuses, so the
                // plugin is queried again on the next check.
                if (vi == null) {
                    UpdateResult r = UpdateResult.error("Provider returned null");
                    resultCache.put(info.getName(), r);
                    info.setUpdateResult(r);
                    return null;
                }

                // Both versions are normalised first, and only a positive result counts as newer.
                // Equal versions, or an installed version ahead of the remote one, give
                // UP_TO_DATE; if compare ranks a remote 1.3.0 above an installed 1.2.5, the status
                // is UPDATE_AVAILABLE.
                int cmp = VersionUtil.compare(
                        VersionUtil.normalize(vi.version()),
                        VersionUtil.normalize(info.getVersion()));
                UpdateResult.Status status = cmp > 0
                        ? UpdateResult.Status.UPDATE_AVAILABLE
                        : UpdateResult.Status.UP_TO_DATE;

                UpdateResult result = UpdateResult.builder(status)
                        .currentVersion(info.getVersion())
                        .latestVersion(vi.version())
                        .downloadUrl(vi.downloadUrl())
                        .sourceType(provider.sourceType())
                        .build();

                resultCache.put(info.getName(), result);
                info.setUpdateResult(result);

                if (status == UpdateResult.Status.UPDATE_AVAILABLE) {
                    log.info("[UpdateCheck] " + info.getName()
                            + " — update: " + info.getVersion() + " → " + vi.version()
                            + " [" + provider.sourceType() + "]"
                            + (vi.hasDownloadUrl() ? " (downloadable)" : " (no download URL)"));
                }
            } catch (Exception e) {
                // Exceptions from resolving, fetching or comparing all end as an ERROR result; the
                // warning is only logged when verbosity is above zero.
                UpdateResult r = UpdateResult.error(e.getMessage());
                resultCache.put(info.getName(), r);
                info.setUpdateResult(r);
                if (config.getLogVerbosity() > 0) {
                    log.warning("[UpdateCheck] Failed for " + info.getName() + ": " + e.getMessage());
                }
            } finally {
                // Runs on every path, including the early returns above, so the countdown in
                // checkAllAsync gets exactly one decrement per plugin.
                if (onDone != null) onDone.run();
            }
            return null;
        });
    }

    /**
     * Resolves the best {@link UpdateProvider} for a plugin.
     * Manual entry in sources.yml always wins. Auto-detection is a fallback.
     * The result is cached so we don't re-resolve on every check.
     */
    private UpdateProvider resolveProvider(PluginInfo info) {
        String name = info.getName();

        // Return cached provider (including the NO_PROVIDER sentinel)
        if (providerCache.containsKey(name)) {
            // The cached value may be the sentinel, which is returned as is, so an unconfigured
            // plugin skips both lookups until clearCache runs.
            return providerCache.get(name);
        }

        // 1. Manual sources.yml entry — user knows best
        UpdateProvider manual = resolveManual(name);
        // A usable manual entry wins without consulting auto-detection. An entry with a missing or
        // invalid field yields null and falls through to auto-detection.
        if (manual != null) {
            providerCache.put(name, manual);
            if (config.getLogVerbosity() > 0) {
                log.info("[UpdateCheck] " + name + ": manual source (" + manual.sourceType() + ")");
            }
            return manual;
        }

        // 2. Auto-detection — only when no manual source defined
        if (config.isAutoDetectSources()) {
            // Auto-detection works from the plugin name and its declared website; a null answer
            // falls through to the sentinel.
            UpdateProvider auto = autoResolver.resolve(name, info.getWebsite());
            if (auto != null) {
                providerCache.put(name, auto);
                log.info("[UpdateCheck] " + name + ": auto-detected (" + auto.sourceType() + ")");
                return auto;
            }
        }

        // 3. Nothing found
        providerCache.put(name, NO_PROVIDER);
        // Caching the sentinel means a plugin without a source is not re-resolved on later checks
        // until clearCache runs.
        return NO_PROVIDER;
    }

    /**
     * Reads the manual source entry for a plugin from {@code sources.yml}.
     * Returns a fully configured provider or {@code null} if no usable entry exists.
     */
    private UpdateProvider resolveManual(String pluginName) {
        ConfigurationSection sources = config.getSources()
                .getConfigurationSection("sources");
        if (sources == null || !sources.contains(pluginName)) return null;

        ConfigurationSection entry = sources.getConfigurationSection(pluginName);
        if (entry == null) return null;

        // Lowercased so "GitHub" and "github" both match; a missing type becomes an empty string
        // and takes the default branch.
        String type = entry.getString("type", "").toLowerCase();

        return switch (type) {
            case "github" -> {
                String repo    = entry.getString("repo", "");
                String pattern = entry.getString("tag-pattern", "^v?(\\d+\\.\\d+(?:\\.\\d+(?:\\.\\d+)?)?)$");
                yield repo.isBlank() ? null : new GitHubUpdateProvider(repo, pattern);
            }
            case "modrinth" -> {
                String slug = entry.getString("slug", "");
                yield slug.isBlank() ? null : new ModrinthUpdateProvider(slug);
            }
            case "spigot" -> {
                int id = entry.getInt("resource-id", 0);
                // A missing resource-id defaults to 0, and any id not above zero is rejected.
                yield id > 0 ? new SpigotUpdateProvider(id) : null;
            }
            case "manual" -> {
                String url = entry.getString("manual-url", "");
                yield url.isBlank() ? null : new ManualUrlUpdateProvider(url);
            }
            // Unknown types return null, which leaves the plugin to auto-detection.
            default -> null;
        };
    }

    // ── Sentinel provider (marks plugins for which no source was found) ───────

    private static final UpdateProvider NO_PROVIDER = new UpdateProvider() {
        @Override public VersionInfo fetchLatestInfo(String v) { return null; }
        @Override public String sourceType() { return "none"; }
    };
}
