/*
 * Collects a PluginInfo record for each plugin the server's plugin manager reports, in the order
 * it returns them. scan is the only public entry point: it loops over the plugins, delegates each
 * to buildInfo, then logs the count. buildInfo copies plugin.yml fields into the builder, turning
 * null text into "" and null lists into empty lists, and adds the enabled flag and a JAR file
 * found from the plugin class's code source. The logger is the only state.
 */
package dev.ray.compatguard.scanner;

import dev.ray.compatguard.model.PluginInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Scans loaded plugins and produces a list of {@link PluginInfo} objects.
 */
public class PluginScanner {

    private final Logger log;

    public PluginScanner(Logger log) {
        this.log = log;
    }

    /**
     * Scan all currently loaded plugins.
     *
     * @return list of {@link PluginInfo} for every loaded plugin
     */
    public List<PluginInfo> scan() {
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        List<PluginInfo> results = new ArrayList<>(plugins.length);
        for (Plugin p : plugins) {
            // Exactly one entry is added per plugin, so the result size always equals the array
            // length.
            results.add(buildInfo(p));
        }
        log.info("Scanned " + results.size() + " plugin(s).");
        return results;
    }

    private PluginInfo buildInfo(Plugin plugin) {
        PluginDescriptionFile desc = plugin.getDescription();

        // The name is passed through unchanged, while the other text fields go through safe or an
        // inline null check; absent author and dependency lists become immutable empty lists from
        // List.of().
        return new PluginInfo.Builder()
                .name(desc.getName())
                .version(safe(desc.getVersion()))
                .mainClass(safe(desc.getMain()))
                .description(safe(desc.getDescription()))
                .authors(desc.getAuthors() != null ? desc.getAuthors() : List.of())
                .website(safe(desc.getWebsite()))
                .apiVersion(desc.getAPIVersion() != null ? desc.getAPIVersion() : "")
                .dependencies(desc.getDepend() != null ? desc.getDepend() : List.of())
                .softDependencies(desc.getSoftDepend() != null ? desc.getSoftDepend() : List.of())
                .enabled(plugin.isEnabled())
                .jarFile(detectJarFile(plugin))
                .build();
    }

    /**
     * Attempt to locate the JAR file via the plugin's ClassLoader code source.
     */
    private File detectJarFile(Plugin plugin) {
        try {
            URI codeSource = plugin.getClass()
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI();
            File f = new File(codeSource);
            // A location that is a directory or any path not ending in ".jar", such as unpacked
            // classes, yields null.
            return (f.exists() && f.getName().endsWith(".jar")) ? f : null;
        } catch (Exception e) {
            // Any failure in the chain, such as a null code source or a bad URI, yields null
            // instead of aborting the whole scan.
            return null;
        }
    }

    private String safe(String s) { return s == null ? "" : s; }
}
