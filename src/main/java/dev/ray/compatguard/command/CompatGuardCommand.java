/*
 * Routes /compatguard (and /cg) to its sub-commands and completes its arguments. onCommand
 * lowercases the first argument, finds it in SUB_COMMANDS, checks that entry's permission and
 * then, for all but help, scan and reload, requires a non-empty cached scan before switching to a
 * handler. The handlers read the plugin's cached scan data and share one ReportGenerator. update
 * checks the update result on the calling thread, stages the download on an async worker, and
 * sends the outcome back on the main thread. Tab completion filters the same map by the same
 * permissions, so the usage list, dispatch and completion stay consistent.
 */
package dev.ray.compatguard.command;

import dev.ray.compatguard.CompatGuardPlugin;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;
import dev.ray.compatguard.report.ReportGenerator;
import dev.ray.compatguard.util.AsyncUtil;
import dev.ray.compatguard.util.ChatUtil;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles {@code /compatguard} (alias {@code /cg}) and its tab completion.
 *
 * <p>Sub-commands a viewer may use: help, gui, info, report. Admins also get scan, checkupdates,
 * update and reload.
 */
public class CompatGuardCommand implements CommandExecutor, TabCompleter {

    /**
     * Each SUB_COMMANDS entry carries exactly one of these two nodes, and dispatch, the usage list
     * and tab completion each test only that node with hasPermission.
     */
    private static final String PERM_VIEW  = "compatguard.view";
    private static final String PERM_ADMIN = "compatguard.admin";

    /** One sub-command: the permission it needs, its arguments and what it does. */
    private record SubCommand(String permission, String args, String description) {}

    /** In the order the usage lists them. */
    private static final Map<String, SubCommand> SUB_COMMANDS = new LinkedHashMap<>();
    static {
        // Keys must be lowercase because onCommand lowercases the typed name before lookup. A new
        // sub-command needs an entry here and a case in the switch of onCommand; an entry alone
        // passes every check and then does nothing.
        SUB_COMMANDS.put("help",         new SubCommand(PERM_VIEW,  "",          "Show this list"));
        SUB_COMMANDS.put("scan",         new SubCommand(PERM_ADMIN, "",          "Scan and score all plugins"));
        SUB_COMMANDS.put("checkupdates", new SubCommand(PERM_ADMIN, "",          "Check every plugin for updates"));
        // Argument hints start with a space because sendUsage appends them directly after the
        // name, giving "/cg update <plugin>".
        SUB_COMMANDS.put("update",       new SubCommand(PERM_ADMIN, " <plugin>", "Stage a plugin's update"));
        SUB_COMMANDS.put("gui",          new SubCommand(PERM_VIEW,  "",          "Open the plugin list"));
        SUB_COMMANDS.put("info",         new SubCommand(PERM_VIEW,  " <plugin>", "Show one plugin's details"));
        SUB_COMMANDS.put("report",       new SubCommand(PERM_VIEW,  "",          "Show the summary and save a JSON report"));
        SUB_COMMANDS.put("reload",       new SubCommand(PERM_ADMIN, "",          "Reload config.yml, sources.yml and rules.yml"));
    }

    private final CompatGuardPlugin plugin;
    /**
     * One generator is created per handler and reused by scan, info and report.
     */
    private final ReportGenerator   reports;

    public CompatGuardCommand(CompatGuardPlugin plugin) {
        this.plugin  = plugin;
        this.reports = new ReportGenerator(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command acts as help, and lowercasing lets "/cg SCAN" match. The
        // unknown-name error below can read args[0] safely because "help" is always in the map.
        String name = args.length == 0 ? "help" : args[0].toLowerCase();
        SubCommand sub = SUB_COMMANDS.get(name);
        if (sub == null) {
            ChatUtil.error(sender, "Unknown sub-command '" + args[0] + "'. Try /" + label + " help.");
            return true;
        }
        // Permission is checked before the scan-data guard, so a sender without rights is refused
        // whether or not scan data exists.
        if (!sender.hasPermission(sub.permission())) {
            ChatUtil.error(sender, "You don't have permission (" + sub.permission() + ").");
            return true;
        }
        // help, scan and reload work without scan data; every other sub-command reads the last scan.
        if (!name.equals("help") && !name.equals("scan") && !name.equals("reload")
                && plugin.getCachedInfos().isEmpty()) {
            ChatUtil.warn(sender, "No scan data yet. Run /cg scan.");
            return true;
        }
        // The switch has no default because any name that reaches it is a map key. onCommand
        // always returns true, so Bukkit never falls back to the plugin.yml usage text.
        switch (name) {
            case "help"         -> sendUsage(sender, label);
            case "scan"         -> scan(sender);
            case "checkupdates" -> checkUpdates(sender);
            case "update"       -> update(sender, label, args);
            case "gui"          -> gui(sender);
            case "info"         -> info(sender, label, args);
            case "report"       -> report(sender);
            case "reload"       -> reload(sender);
        }
        return true;
    }

    // ── Sub-commands ──────────────────────────────────────────────────────────

    private void sendUsage(CommandSender sender, String label) {
        ChatUtil.header(sender, "CompatGuard");
        // Only permitted entries are listed, in map order; a sender holding only the view node
        // sees help, gui, info and report.
        SUB_COMMANDS.forEach((name, sub) -> {
            if (sender.hasPermission(sub.permission())) {
                sender.sendMessage("§b/" + label + " " + name + sub.args() + " §8— §7" + sub.description());
            }
        });
        ChatUtil.divider(sender);
    }

    private void scan(CommandSender sender) {
        ChatUtil.info(sender, "§7Scanning plugins…");
        // The summary reads getCachedInfos after runScan returns.
        plugin.runScan();
        reports.buildSummaryLines(plugin.getCachedInfos()).forEach(sender::sendMessage);
    }

    private void checkUpdates(CommandSender sender) {
        // Names are lowercased before the lookup, so an ignore-list entry matches only when it is
        // itself lowercase.
        List<String> ignoreList = plugin.getConfigManager().getIgnoreList();
        List<PluginInfo> toCheck = plugin.getCachedInfos().stream()
                .filter(p -> !ignoreList.contains(p.getName().toLowerCase()))
                .toList();
        // The count shown is the number left after the ignore list is applied.
        ChatUtil.info(sender, "§7Checking " + toCheck.size() + " plugin(s) for updates…");
        // The callback runs on the main thread once every check has reported back.
        plugin.getUpdateService().checkAllAsync(toCheck, () -> sendUpdateList(sender, toCheck));
    }

    private void sendUpdateList(CommandSender sender, List<PluginInfo> checked) {
        // Only plugins whose result is UPDATE_AVAILABLE are listed. Players get the installer's
        // clickable prompt, and the console gets a plain line showing the source type and whether
        // the update is downloadable.
        List<PluginInfo> outdated = checked.stream()
                .filter(p -> p.getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE)
                .toList();
        ChatUtil.header(sender, "Update check");
        for (PluginInfo info : outdated) {
            if (sender instanceof Player player) {
                plugin.getInstaller().sendUpdatePrompt(player, info);
            } else {
                UpdateResult ur = info.getUpdateResult();
                sender.sendMessage("§7  • §f" + info.getName() + " §e" + info.getVersion() + " → §a"
                        + ur.getLatestVersion() + " §8[" + ur.getSourceType() + "] "
                        + (ur.isDownloadable() ? "§adownloadable" : "§7manual update"));
            }
        }
        // All four figures count the same checked list. A plugin whose status is none of the four
        // named here appears in no count.
        sender.sendMessage("§e  " + outdated.size() + " update(s)§7, "
                + count(checked, UpdateResult.Status.UP_TO_DATE) + " up to date, "
                + count(checked, UpdateResult.Status.NOT_CONFIGURED) + " no source, "
                + count(checked, UpdateResult.Status.ERROR) + " error(s)");
        ChatUtil.divider(sender);
    }

    private void update(CommandSender sender, String label, String[] args) {
        // findPlugin has already told the sender what is wrong when it returns null.
        PluginInfo info = findPlugin(sender, label, args);
        if (info == null) return;
        // Refusing here keeps a non-downloadable update from reaching the async worker;
        // stageUpdate also repeats this check.
        if (!info.getUpdateResult().isDownloadable()) {
            ChatUtil.error(sender, info.getName() + " has no downloadable update ("
                    + ChatUtil.strip(info.getUpdateResult().getSummaryLine()) + ").");
            return;
        }
        // The version is read once, before the task starts, and both messages use that value.
        String latest = info.getUpdateResult().getLatestVersion();
        ChatUtil.info(sender, "§7Staging §f" + info.getName() + " " + latest + "§7…");
        // Downloading blocks, so it runs off the main thread; the result is told on the main thread.
        AsyncUtil.async(plugin, () -> {
            plugin.getInstaller().stageUpdate(info);
            return null;
        }).whenComplete((ignored, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (error == null) {
                ChatUtil.success(sender, info.getName() + " " + latest + " staged. Restart to apply.");
            } else {
                ChatUtil.error(sender, "Update of " + info.getName() + " failed: " + error.getMessage());
            }
        }));
    }

    private void gui(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            ChatUtil.error(sender, "Only players can open the GUI.");
            return;
        }
        plugin.getGui().open(player, 0);
    }

    private void info(CommandSender sender, String label, String[] args) {
        PluginInfo info = findPlugin(sender, label, args);
        if (info != null) reports.buildDetailLines(info).forEach(sender::sendMessage);
    }

    private void report(CommandSender sender) {
        List<PluginInfo> infos = plugin.getCachedInfos();
        reports.buildSummaryLines(infos).forEach(sender::sendMessage);
        // Lowest scores first, since those need attention; max-report-lines bounds the list.
        int max = plugin.getConfigManager().getMaxReportLines();
        // The list is sorted ascending by score, and ties keep their cached order. With max 10 and
        // 25 plugins, the 10 lowest are shown, followed by "… and 15 more".
        infos.stream()
                .sorted(Comparator.comparingInt(PluginInfo::getScore))
                .limit(max)
                .forEach(p -> sender.sendMessage("§7  " + p.getName() + " §8— " + p.getStatus().getColoredLabel()
                        + " §7(" + p.getScore() + "/100)"));
        if (infos.size() > max) sender.sendMessage("§7  … and " + (infos.size() - max) + " more");
        // The JSON report covers every cached plugin, not just the lines shown.
        reports.saveJsonReport(infos);
        ChatUtil.success(sender, "JSON report saved in " + new File(plugin.getDataFolder(), "reports").getPath());
    }

    private void reload(CommandSender sender) {
        // Config is loaded before the resolver is rebuilt and the cache cleared. Reload does not
        // rescan, so cached scores keep the old rules until /cg scan.
        plugin.getConfigManager().load();
        plugin.getUpdateService().rebuildResolver();
        plugin.getUpdateService().clearCache();
        ChatUtil.success(sender, "Reloaded config.yml, sources.yml and rules.yml.");
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** The plugin named by args[1], or null after telling the sender what is wrong. */
    private PluginInfo findPlugin(CommandSender sender, String label, String[] args) {
        // args[0] always exists here, since only update and info call this method. The usage line
        // repeats it in lowercase.
        if (args.length < 2) {
            ChatUtil.error(sender, "Usage: /" + label + " " + args[0].toLowerCase() + " <plugin>");
            return null;
        }
        PluginInfo info = plugin.findByName(args[1]);
        if (info == null) ChatUtil.error(sender, "Unknown plugin '" + args[1] + "'.");
        return info;
    }

    /**
     * The result is a long because Stream.count returns one.
     */
    private long count(List<PluginInfo> infos, UpdateResult.Status status) {
        return infos.stream().filter(p -> p.getUpdateResult().getStatus() == status).count();
    }

    // ── Tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completes the first argument with permitted names by lowercase prefix; for example, "CH"
        // gives checkupdates to a sender holding the admin node.
        if (args.length == 1) {
            return SUB_COMMANDS.entrySet().stream()
                    .filter(e -> sender.hasPermission(e.getValue().permission()))
                    .map(Map.Entry::getKey)
                    .filter(name -> name.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        // sub may be null for an unknown name, but it is read only after args[0] has matched info
        // or update. A third or later argument gets an empty list.
        SubCommand sub = SUB_COMMANDS.get(args[0].toLowerCase());
        if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("update"))
                && sender.hasPermission(sub.permission())) {
            // Plugin names from the last scan match by case-insensitive prefix and are returned in
            // their own case.
            return plugin.getCachedInfos().stream()
                    .map(PluginInfo::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
