/*
 * Turns a list of scanned PluginInfo objects into two kinds of output: colour-coded text lines for
 * chat or console, and a timestamped, pretty-printed JSON file under reports in the plugin's data
 * folder. Summary tallies statuses once per call and buildSummaryLines prints its counts, while
 * buildDetailLines formats a single plugin. saveJsonReport copies each plugin's fields into the
 * private ReportDoc and ReportEntry holders, which Gson serializes. No state is kept between calls
 * besides the plugin reference used for the data folder and logger.
 */
package dev.ray.compatguard.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ray.compatguard.CompatGuardPlugin;
import dev.ray.compatguard.model.CompatStatus;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

/** Builds console output lines and persists a JSON report to disk. */
public class ReportGenerator {

    /**
     * Dashes only, no spaces or colons, so the timestamp is valid in a file name; with minute
     * resolution, two saves in the same minute produce the same name and the later one replaces
     * the earlier.
     */
    private static final DateTimeFormatter FILE_FMT    = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");
    private static final DateTimeFormatter DISPLAY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final CompatGuardPlugin plugin;

    public ReportGenerator(CompatGuardPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Summary counts ────────────────────────────────────────────────────────

    public static class Summary {
        public int total;
        public Map<CompatStatus, Integer> byStatus = new EnumMap<>(CompatStatus.class);
        public int outdated;
        public int notConfigured;

        /**
         * Every status is seeded with 0 first so byStatus.get never returns null for a status no
         * plugin has; for two SAFE plugins and one HIGH_RISK, the map ends as SAFE=2, HIGH_RISK=1,
         * the other three 0, with total 3.
         */
        public Summary(List<PluginInfo> infos) {
            total = infos.size();
            for (CompatStatus s : CompatStatus.values()) byStatus.put(s, 0);
            for (PluginInfo p : infos) {
                byStatus.merge(p.getStatus(), 1, Integer::sum);
                // Plugins whose update check is UP_TO_DATE, ERROR or PENDING fall into neither
                // counter, so outdated plus notConfigured can be less than total.
                if (p.getUpdateResult().getStatus() == UpdateResult.Status.UPDATE_AVAILABLE) outdated++;
                if (p.getUpdateResult().getStatus() == UpdateResult.Status.NOT_CONFIGURED)  notConfigured++;
            }
        }
    }

    // ── Console line builders ─────────────────────────────────────────────────

    public List<String> buildSummaryLines(List<PluginInfo> infos) {
        Summary s = new Summary(infos);
        List<String> lines = new ArrayList<>();
        // Spaces drawn with the strikethrough code form a horizontal rule; the trailing reset
        // keeps the style from carrying into the next line.
        lines.add("§8§m                                        §r");
        lines.add("§b§l  CompatGuard Report §8— §7" + DISPLAY_FMT.format(LocalDateTime.now()));
        lines.add("§8§m                                        §r");
        lines.add("§7  Total plugins: §f" + s.total);
        // Each status is listed explicitly, so a new CompatStatus constant would be counted in
        // Summary but not printed here.
        lines.add(CompatStatus.SAFE.getColoredLabel()           + " §7: §f" + s.byStatus.get(CompatStatus.SAFE));
        lines.add(CompatStatus.LIKELY_SAFE.getColoredLabel()    + " §7: §f" + s.byStatus.get(CompatStatus.LIKELY_SAFE));
        lines.add(CompatStatus.REVIEW_NEEDED.getColoredLabel()  + " §7: §f" + s.byStatus.get(CompatStatus.REVIEW_NEEDED));
        lines.add(CompatStatus.HIGH_RISK.getColoredLabel()      + " §7: §f" + s.byStatus.get(CompatStatus.HIGH_RISK));
        lines.add(CompatStatus.FAILED_DISABLED.getColoredLabel()+ " §7: §f" + s.byStatus.get(CompatStatus.FAILED_DISABLED));
        lines.add("§e  Outdated §7: §f" + s.outdated + "   §7(no source configured: " + s.notConfigured + ")");
        lines.add("§8§m                                        §r");
        return lines;
    }

    public List<String> buildDetailLines(PluginInfo p) {
        List<String> lines = new ArrayList<>();
        lines.add("§8§m                                        §r");
        lines.add("§b§l  " + p.getName() + " §8v" + p.getVersion());
        lines.add("§8§m                                        §r");
        lines.add("§7  Status:      " + p.getStatus().getColoredLabel());
        lines.add("§7  Score:       §f" + p.getScore() + "/100");
        // A blank api-version prints as none in red, unlike the plain none used for empty authors
        // or website.
        lines.add("§7  API ver:     §f" + (p.getApiVersion().isBlank() ? "§cnone" : p.getApiVersion()));
        lines.add("§7  Authors:     §f" + (p.getAuthors().isEmpty() ? "none" : String.join(", ", p.getAuthors())));
        lines.add("§7  Website:     §f" + (p.getWebsite().isBlank()  ? "none"  : p.getWebsite()));
        lines.add("§7  Main class:  §f" + p.getMainClass());
        lines.add("§7  Enabled:     §f" + (p.isEnabled() ? "§ayes" : "§cno"));
        lines.add("§7  Update:      " + p.getUpdateResult().getSummaryLine());
        if (!p.getWarnings().isEmpty()) {
            lines.add("§e  Warnings:");
            // Each warning gets its own bulleted line; with no warnings the heading is omitted
            // entirely.
            p.getWarnings().forEach(w -> lines.add("§7    • §e" + w));
        }
        lines.add("§8§m                                        §r");
        return lines;
    }

    // ── JSON persistence ──────────────────────────────────────────────────────

    public void saveJsonReport(List<PluginInfo> infos) {
        File dir = new File(plugin.getDataFolder(), "reports");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the
        // FileWriter fails and the catch block below logs it.
        if (!dir.exists()) dir.mkdirs();
        String timestamp = FILE_FMT.format(LocalDateTime.now());
        File file = new File(dir, "report-" + timestamp + ".json");

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        ReportDoc doc = new ReportDoc();
        doc.timestamp     = timestamp;
        doc.serverVersion = Bukkit.getVersion();
        doc.javaVersion   = System.getProperty("java.version");

        for (PluginInfo p : infos) {
            ReportEntry entry = new ReportEntry();
            entry.name        = p.getName();
            entry.version     = p.getVersion();
            entry.apiVersion  = p.getApiVersion();
            entry.enabled     = p.isEnabled();
            entry.authors     = p.getAuthors();
            entry.website     = p.getWebsite();
            entry.mainClass   = p.getMainClass();
            entry.score       = p.getScore();
            entry.status      = p.getStatus().name();
            // Gson walks these lists at write time, so the warnings view reflects whatever the
            // live list holds when toJson runs.
            entry.warnings    = p.getWarnings();
            UpdateResult ur   = p.getUpdateResult();
            entry.updateStatus   = ur.getStatus().name();
            // Left null unless the checker set it; Gson skips null fields by default, so such
            // entries simply lack the key.
            entry.latestVersion  = ur.getLatestVersion();
            entry.updateSource   = ur.getSourceType();
            doc.plugins.add(entry);
        }

        // Written as UTF-8, as JSON expects, so non-ASCII names and warnings survive whatever the
        // platform charset.
        try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(doc, fw);
            plugin.getLogger().info("Report saved to " + file.getPath());
        } catch (IOException e) {
            // Failures are only logged; the method returns normally, so callers cannot tell
            // whether the file was written.
            plugin.getLogger().warning("Failed to save JSON report: " + e.getMessage());
        }
    }

    // ── Inner POJOs for Gson ──────────────────────────────────────────────────

    private static class ReportDoc {
        /**
         * Field names here and in ReportEntry become the JSON keys, so renaming a field changes
         * the report format.
         */
        String timestamp, serverVersion, javaVersion;
        List<ReportEntry> plugins = new ArrayList<>();
    }

    private static class ReportEntry {
        String name, version, apiVersion, mainClass, website;
        boolean enabled;
        List<String> authors, warnings;
        int score;
        String status, updateStatus, latestVersion, updateSource;
    }
}
