/*
 * Reads three YAML configurations for the plugin and exposes typed getters over them. load() must
 * run before any getter, because the three FileConfiguration fields stay null until it does. The
 * main file goes through the plugin's built-in config handling. The other two files are read from
 * the data folder by loadCustomConfig, with the jar's bundled copy attached as defaults. Every
 * getter passes its own fallback value with its key, and calling load() again replaces all three
 * objects, so later reads see the current file contents.
 */
package dev.ray.compatguard.config;

import dev.ray.compatguard.CompatGuardPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and exposes all configuration values.
 *
 * <p>Three YAML files are managed:
 * <ul>
 *   <li>{@code config.yml}  – main behaviour settings</li>
 *   <li>{@code sources.yml} – update source settings</li>
 *   <li>{@code rules.yml}   – compatibility scoring rules</li>
 * </ul>
 */
public class ConfigManager {

    private final CompatGuardPlugin plugin;
    private final Logger            log;

    /**
     * Null until load() runs; each load() swaps in a new object, so callers holding the result of
     * getMain(), getSources() or getRules() keep the old one.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration sourcesConfig;
    private FileConfiguration rulesConfig;

    public ConfigManager(CompatGuardPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /** Loads all config files, creating them from bundled resources if absent. */
    public void load() {
        // 1. Main config
        plugin.saveDefaultConfig();
        // Re-reads config.yml from disk, so a second load() picks up edits instead of the copy
        // cached by the first.
        plugin.reloadConfig();
        mainConfig = plugin.getConfig();

        // 2. Custom files
        sourcesConfig = loadCustomConfig("sources.yml");
        rulesConfig   = loadCustomConfig("rules.yml");

        log.info("Configuration loaded (verbosity=" + getLogVerbosity() + ").");
    }

    /**
     * Copies the bundled file into the data folder when it is missing, parses the on-disk file,
     * then attaches the jar's version as its defaults.
     */
    private FileConfiguration loadCustomConfig(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // Only an absent file is written from the jar, and saveResource is passed false, so
        // existing user edits are never overwritten here.
        if (!file.exists()) {
            // Copy from bundled resource
            plugin.saveResource(name, false);
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        // Load defaults from the bundled jar version for keys not yet in the user's file
        InputStream defaultStream = plugin.getResource(name);
        // getResource yields null when the jar has no entry of that name; the file is then used
        // without defaults.
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            cfg.setDefaults(defaults);
        }
        return cfg;
    }

    // ------------------------------------------------------------------ //
    //  Accessors
    // ------------------------------------------------------------------ //

    public FileConfiguration getMain()    { return mainConfig;    }
    public FileConfiguration getSources() { return sourcesConfig; }
    public FileConfiguration getRules()   { return rulesConfig;   }

    // -- main config ---------------------------------------------------- //

    public boolean isScanOnStartup()                  { return mainConfig.getBoolean("scan-on-startup", true); }
    public boolean isScanOnJoin()                      { return mainConfig.getBoolean("scan-on-join", false); }
    public int     getAutoScanIntervalHours()          { return mainConfig.getInt("auto-scan-interval-hours", 0); }
    /**
     * A missing "ignore" key gives an empty list. Entries are lowercased so they match regardless
     * of how they were typed, and toList() makes the result unmodifiable.
     */
    public List<String> getIgnoreList() {
        List<String> raw = mainConfig.getStringList("ignore");
        return raw.stream().map(String::toLowerCase).toList();
    }

    public boolean isAutoCheckUpdates()               { return mainConfig.getBoolean("auto-check-updates", true); }
    public boolean isAutoDetectSources()              { return mainConfig.getBoolean("auto-detect-sources", true); }
    public int     getUpdateCacheMinutes()            { return mainConfig.getInt("update-cache-minutes", 15); }

    public boolean isAutoUpdate()                     { return mainConfig.getBoolean("auto-update", false); }
    public int     getAutoUpdateDelaySecs()           { return mainConfig.getInt("auto-update-delay-seconds", 45); }
    public boolean isBackupBeforeUpdate()             { return mainConfig.getBoolean("backup-before-update", true); }
    public boolean isAutoRestartAfterUpdate()         { return mainConfig.getBoolean("auto-restart-after-update", false); }

    public boolean isNotifyOpsOnJoin()                { return mainConfig.getBoolean("notify-ops-on-join", true); }

    public boolean isDiscordEnabled()                 { return mainConfig.getBoolean("discord.enabled", false); }
    /**
     * An empty string stands for a missing webhook URL, so callers test for blank rather than
     * null.
     */
    public String  getDiscordWebhookUrl()             { return mainConfig.getString("discord.webhook-url", ""); }
    public String  getDiscordServerName()             { return mainConfig.getString("discord.server-name", "Minecraft Server"); }
    public boolean isDiscordOnlyIfUpdates()           { return mainConfig.getBoolean("discord.notify-only-if-updates", true); }

    public int     getLogVerbosity()                  { return mainConfig.getInt("log-verbosity", 0); }
    public int     getMaxReportLines()                { return mainConfig.getInt("max-report-lines", 10); }

    // -- rules config --------------------------------------------------- //

    public int getBaselineScore()               { return rulesConfig.getInt("baseline-score", 100); }
    /**
     * Builds a nested path, so getRuleScore("foo") reads "rules.foo.score" and yields 0 when that
     * rule has no score.
     */
    public int getRuleScore(String ruleName)    { return rulesConfig.getInt("rules." + ruleName + ".score", 0); }
    public String getRuleWarning(String ruleName) { return rulesConfig.getString("rules." + ruleName + ".warning", ""); }
    /**
     * API versions are kept as strings, for example "1.16", so any comparison is left to the
     * caller.
     */
    public String getMinSafeApi()               { return rulesConfig.getString("min-safe-api", "1.16"); }
    public String getRecommendedApi()           { return rulesConfig.getString("recommended-api", "1.19");  }
}
