/*
 * Runs compatibility scans of the server's plugins, checks the plugins for updates, and tells
 * staff about the results. Enabling loads the config, builds the components, registers listeners
 * and the command, and schedules scans at startup and on a repeating interval. Each scan replaces
 * the cached plugin list, analyses it, resets notification state and can dispatch async update
 * checks; only the newest round's completion callback acts. That callback logs status totals and
 * can stage updates off the main thread, post a Discord report and flush notifications to players
 * who joined mid-check. Players with view permission get one update summary per scan on join.
 */
package dev.ray.compatguard;

import dev.ray.compatguard.analyzer.CompatAnalyzer;
import dev.ray.compatguard.command.CompatGuardCommand;
import dev.ray.compatguard.config.ConfigManager;
import dev.ray.compatguard.gui.PluginListGui;
import dev.ray.compatguard.model.CompatStatus;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;
import dev.ray.compatguard.scanner.PluginScanner;
import dev.ray.compatguard.updater.UpdateCheckService;
import dev.ray.compatguard.updater.UpdateInstaller;
import dev.ray.compatguard.util.DiscordWebhook;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CompatGuardPlugin extends JavaPlugin implements Listener {

    /**
     * Assigned in onEnable; the scan, join handler and accessors all assume onEnable has already
     * run.
     */
    private ConfigManager   configManager;
    private PluginScanner   scanner;
    private CompatAnalyzer  analyzer;
    private UpdateCheckService updateService;
    private UpdateInstaller installer;
    private PluginListGui   gui;

    /**
     * Latest scan results; copy-on-write iteration lets async tasks such as runAutoUpdate stream
     * the list while runScan clears and refills it.
     */
    private final CopyOnWriteArrayList<PluginInfo> cachedInfos = new CopyOnWriteArrayList<>();
    /**
     * Players already shown the summary since the last scan; runScan clears it so every new scan
     * can notify them again.
     */
    private final Set<UUID> notifiedSessions  = ConcurrentHashMap.newKeySet();
    /**
     * Players who joined while update checks were running; onAllChecksComplete drains this set.
     */
    private final Set<UUID> pendingNotifications = ConcurrentHashMap.newKeySet();

    /**
     * True from dispatch until the newest round completes; onJoin uses it to choose between
     * queueing a player and a delayed send.
     */
    private final AtomicBoolean checksInFlight = new AtomicBoolean(false);
    /**
     * Incremented for each dispatch; each completion callback compares the value it captured
     * against this one.
     */
    private final AtomicInteger checkRound = new AtomicInteger();

    @Override
    public void onEnable() {
        configManager   = new ConfigManager(this);
        // Loading first means the scan and interval settings read further down come from the
        // loaded file.
        configManager.load();
        scanner         = new PluginScanner(getLogger());
        analyzer        = new CompatAnalyzer(configManager, getLogger());
        updateService   = new UpdateCheckService(this, configManager, getLogger());
        installer       = new UpdateInstaller(this);
        gui             = new PluginListGui(this);

        getServer().getPluginManager().registerEvents(gui,  this);
        getServer().getPluginManager().registerEvents(this, this);

        CompatGuardCommand cmdExec = new CompatGuardCommand(this);
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // enabling fails at once instead of later.
        Objects.requireNonNull(getCommand("compatguard")).setExecutor(cmdExec);
        Objects.requireNonNull(getCommand("compatguard")).setTabCompleter(cmdExec);

        if (configManager.isScanOnStartup()) {
            // A one-tick delay runs the first scan on the main thread after onEnable has returned.
            getServer().getScheduler().runTaskLater(this, this::runScan, 1L);
        }
        int intervalHours = configManager.getAutoScanIntervalHours();
        // Zero or negative values turn auto-scan off.
        if (intervalHours >= 1) {
            // Bukkit schedules in server ticks at a nominal 20 per second, so one hour is 72,000
            // ticks and 6 hours is 432,000; the long literals stop the product from being computed
            // in int.
            long intervalTicks = intervalHours * 3600L * 20L;
            // The first repeat fires after one full interval, not immediately.
            getServer().getScheduler().runTaskTimer(this, this::runScan, intervalTicks, intervalTicks);
            getLogger().info("Scheduled auto-scan every " + intervalHours + " hour(s).");
        }
        getLogger().info("CompatGuard v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() { getLogger().info("CompatGuard disabled."); }

    // ── Scan ──────────────────────────────────────────────────────────────────

    public void runScan() {
        // Matching is List.contains against the lowercased plugin name, so an entry matches only
        // when it is stored in lower case.
        List<String> ignoreList = configManager.getIgnoreList();

        // Full scan of all plugins
        List<PluginInfo> fresh = scanner.scan();
        // Analysis runs on the fresh list before it is published to cachedInfos.
        analyzer.analyze(fresh);
        cachedInfos.clear();
        cachedInfos.addAll(fresh);
        // Both resets mean earlier notifications and queued players do not carry over into this
        // scan's results.
        notifiedSessions.clear();
        pendingNotifications.clear();

        // Update checks skip plugins on the ignore list
        if (configManager.isAutoCheckUpdates()) {
            // toCheck holds the same PluginInfo references as cachedInfos, and onAllChecksComplete
            // reads update results back from cachedInfos.
            List<PluginInfo> toCheck =
                    cachedInfos.stream()
                            .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                            .collect(Collectors.toList());
            if (!ignoreList.isEmpty())
                getLogger().info("[CompatGuard] Ignoring " + (cachedInfos.size() - toCheck.size()) + " plugin(s) per ignore list.");
            // Set before dispatch so a player joining now is queued and does not see results that
            // are still pending.
            checksInFlight.set(true);
            getLogger().info("[CompatGuard] Dispatching update checks for " + toCheck.size() + " plugin(s)…");
            // Only the newest round completes: an older scan's checks finishing later would
            // otherwise report this scan's still pending results.
            int round = checkRound.incrementAndGet();
            updateService.checkAllAsync(toCheck, () -> {
                // Callbacks from superseded rounds do nothing, so checksInFlight stays true until
                // the newest round finishes.
                if (round == checkRound.get()) onAllChecksComplete();
            });
        }

        getLogger().info("Scan complete: " + fresh.size() + " plugins analysed.");
    }

    private void onAllChecksComplete() {
        checksInFlight.set(false);
        // The totals span all of cachedInfos, not only the checked plugins; any other status, such
        // as PENDING, appears in none of the four counts.
        long available = cachedInfos.stream()
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE)
                .count();
        long upToDate = cachedInfos.stream()
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UP_TO_DATE)
                .count();
        long notConf = cachedInfos.stream()
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.NOT_CONFIGURED)
                .count();
        long errors = cachedInfos.stream()
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.ERROR)
                .count();

        getLogger().info("[CompatGuard] Update checks done: "
                + available + " update(s), "
                + upToDate  + " up-to-date, "
                + notConf   + " no source, "
                + errors    + " error(s).");

        if (configManager.isAutoUpdate()) {
            // Staging runs off the main thread; runAutoUpdate sends its broadcast back to the main
            // thread with runTask.
            getServer().getScheduler().runTaskAsynchronously(this, this::runAutoUpdate);
        }

        if (configManager.isDiscordEnabled()) {
            boolean onlyIfUpdates = configManager.isDiscordOnlyIfUpdates();
            // Only when discord-only-if-updates is on and no update is available does this skip
            // the report; otherwise a report is always sent.
            if (!onlyIfUpdates || available > 0) {
                // The copy is taken before the async hop, so a later scan that clears the cache
                // does not change what gets reported.
                List<PluginInfo> snapshot  = List.copyOf(cachedInfos);
                String serverName          = configManager.getDiscordServerName();
                String ver                 = getDescription().getVersion();
                getServer().getScheduler().runTaskAsynchronously(this, () -> {
                    DiscordWebhook wh = new DiscordWebhook(configManager.getDiscordWebhookUrl(), getLogger());
                    wh.sendUpdateReport(serverName, snapshot, ver);
                });
            }
        }

        if (configManager.isNotifyOpsOnJoin() && !pendingNotifications.isEmpty()) {
            for (UUID uuid : pendingNotifications) {
                Player player = getServer().getPlayer(uuid);
                // Time has passed since the join, so presence, an earlier notification and
                // permission are checked again.
                if (player != null && player.isOnline()
                        && !notifiedSessions.contains(uuid)
                        && player.hasPermission("compatguard.view")) {
                    notifiedSessions.add(uuid);
                    sendUpdateNotifications(player);
                }
            }
            pendingNotifications.clear();
        }
    }

    // ── Auto-update staging ───────────────────────────────────────────────────

    private void runAutoUpdate() {
        // The ignore list is read again when staging runs, so edits made since dispatch still
        // apply.
        List<String> ignoreList = configManager.getIgnoreList();
        List<PluginInfo> toUpdate = cachedInfos.stream()
                .filter(p -> p.getUpdateResult().isDownloadable())
                .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                .collect(Collectors.toList());

        if (toUpdate.isEmpty()) {
            getLogger().info("[AutoUpdate] No downloadable updates found.");
            return;
        }

        getLogger().info("[AutoUpdate] Staging " + toUpdate.size() + " update(s)…");
        int success = 0, fail = 0;
        StringBuilder report = new StringBuilder();

        // A failure in one plugin is logged and reported, and the loop carries on with the rest.
        for (PluginInfo info : toUpdate) {
            try {
                installer.stageUpdate(info);
                getLogger().info("[AutoUpdate] ✔ " + info.getName() + " → "
                        + info.getUpdateResult().getLatestVersion());
                // The report uses section-sign colour codes and one newline-terminated line per
                // plugin.
                report.append("  §a✔ ").append(info.getName())
                      .append(" → ").append(info.getUpdateResult().getLatestVersion()).append("\n");
                success++;
            } catch (Exception e) {
                getLogger().warning("[AutoUpdate] ✘ " + info.getName() + ": " + e.getMessage());
                report.append("  §c✘ ").append(info.getName())
                      .append(" (").append(e.getMessage()).append(")\n");
                fail++;
            }
        }

        // Effectively-final copies are needed so the lambdas below can capture the counts.
        final int s = success, f = fail;
        final String reportStr = report.toString();
        getLogger().info("[AutoUpdate] Done: " + s + " staged, " + f + " failed. Restart to apply.");

        // This method runs asynchronously, so the player broadcast is scheduled back onto the main
        // thread.
        getServer().getScheduler().runTask(this, () ->
                broadcastAutoUpdateResult(s, f, reportStr));

        if (s > 0 && configManager.isAutoRestartAfterUpdate()) {
            getLogger().warning("[AutoUpdate] auto-restart-after-update=true — restarting in 10 s…");
            // 200 ticks is 10 seconds at 20 ticks per second; the restart happens only if at least
            // one update was staged.
            getServer().getScheduler().runTaskLater(this, () -> getServer().spigot().restart(), 200L);
        }
    }

    private void broadcastAutoUpdateResult(int success, int fail, String detail) {
        String header = "§8[§bCompatGuard§8] §e[AutoUpdate] "
                + success + " staged, " + fail + " failed. §7Restart to apply.";
        // Only players holding compatguard.admin receive the result.
        getServer().getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("compatguard.admin"))
                .forEach(p -> {
                    p.sendMessage(header);
                    // stripTrailing drops the final newline so the detail lines go out as one
                    // multi-line message.
                    if (!detail.isBlank()) p.sendMessage(detail.stripTrailing());
                });
    }

    // ── Join / notification ───────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // An admin join with scan-on-join triggers a full scan first; that scan clears
        // notifiedSessions, and the notification below then waits for its update checks.
        if (configManager.isScanOnJoin() && player.hasPermission("compatguard.admin")) {
            // runScan runs synchronously inside the event handler, on the main thread.
            runScan();
        }
        if (!configManager.isNotifyOpsOnJoin()) return;
        if (!player.hasPermission("compatguard.view")) return;
        // This player has already had the summary since the last scan.
        if (notifiedSessions.contains(player.getUniqueId())) return;

        // Defer the notification until running update checks have finished
        if (checksInFlight.get()) {
            pendingNotifications.add(player.getUniqueId());
        } else {
            // 40 ticks is a two-second delay at 20 ticks per second; presence and the notified set
            // are checked again when the task runs.
            getServer().getScheduler().runTaskLater(this, () -> {
                if (!player.isOnline()) return;
                if (notifiedSessions.contains(player.getUniqueId())) return;
                notifiedSessions.add(player.getUniqueId());
                sendUpdateNotifications(player);
            }, 40L);
        }
    }

    private void sendUpdateNotifications(Player player) {
        // No scan has filled the cache yet, so the player only gets a hint.
        if (cachedInfos.isEmpty()) {
            player.sendMessage(Component.text("[CompatGuard] No scan data. Run /cg scan.", NamedTextColor.GRAY));
            return;
        }
        List<String> ignoreList = configManager.getIgnoreList();
        // Both lists leave out ignored plugins, unlike the totals logged in onAllChecksComplete.
        List<PluginInfo> outdated = cachedInfos.stream()
                .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE)
                .collect(Collectors.toList());
        long noSource = cachedInfos.stream()
                .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.NOT_CONFIGURED)
                .count();
        // A plugin counts as checked once it has any result other than NOT_CONFIGURED, PENDING or
        // ERROR, so the "all up to date" line leaves out plugins whose check failed.
        long checked = cachedInfos.stream()
                .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                .filter(p -> p.getUpdateResult().getStatus() != UpdateResult.Status.NOT_CONFIGURED
                          && p.getUpdateResult().getStatus() != UpdateResult.Status.PENDING
                          && p.getUpdateResult().getStatus() != UpdateResult.Status.ERROR)
                .count();

        player.sendMessage(Component.text(
                "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY));
        player.sendMessage(Component.text(" CompatGuard ", NamedTextColor.AQUA, TextDecoration.BOLD)
                .append(Component.text("— Update Status", NamedTextColor.GRAY)));
        player.sendMessage(Component.text(
                "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY));

        // With 10 plugins that are not ignored, 7 UP_TO_DATE, 2 NOT_CONFIGURED and 1 ERROR,
        // checked is 7, so this line reads "All 7 checked plugin(s) are up to date!", followed by
        // a two-plugin no-source line.
        if (outdated.isEmpty()) {
            player.sendMessage(Component.text(
                    "  ✔ All " + checked + " checked plugin(s) are up to date!",
                    NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text(
                    "  ↑ " + outdated.size() + " update(s) available:",
                    NamedTextColor.YELLOW));
            for (PluginInfo info : outdated) {
                // The installer builds the per-plugin prompt sent to this player.
                installer.sendUpdatePrompt(player, info);
            }
        }
        if (noSource > 0) {
            player.sendMessage(Component.text(
                    "  ○ " + noSource + " plugin(s) have no update source — add them to sources.yml or set their website field.",
                    NamedTextColor.DARK_GRAY));
        }

        player.sendMessage(Component.text(
                "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY));
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public ConfigManager getConfigManager()         { return configManager; }
    public UpdateCheckService getUpdateService()        { return updateService; }
    public UpdateInstaller getInstaller()           { return installer; }
    public PluginListGui getGui()                   { return gui; }
    /**
     * A read-only view of the live list rather than a copy, so callers see later scans through it.
     */
    public List<PluginInfo> getCachedInfos()        { return Collections.unmodifiableList(cachedInfos); }
    /**
     * Returns the first case-insensitive name match, or null when there is none.
     */
    public PluginInfo findByName(String name) {
        return cachedInfos.stream()
                .filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }
    /**
     * Counts by compatibility status from the analyser, not by update status.
     */
    public long countByStatus(CompatStatus status) {
        return cachedInfos.stream().filter(p -> p.getStatus() == status).count();
    }
}
