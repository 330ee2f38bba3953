package dev.ray.compatguard.updater;

import dev.ray.compatguard.CompatGuardPlugin;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.model.UpdateResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Stages downloaded updates and offers them to players.
 *
 * <p>A staged jar goes into the server's update folder under the current jar's file name; the
 * server swaps it in at its next start, so nothing is replaced while the plugin runs.
 */
public class UpdateInstaller {

    private final CompatGuardPlugin plugin;

    public UpdateInstaller(CompatGuardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Downloads the plugin's update into the update folder, first backing up the current jar to
     * {@code plugins/CompatGuard/backups/} when backup-before-update is on. Blocks on the network,
     * so it must run off the main thread.
     *
     * @throws Exception when there is no downloadable update, the jar is unknown, or the backup or
     *                   download fails
     */
    public void stageUpdate(PluginInfo info) throws Exception {
        UpdateResult ur = info.getUpdateResult();
        if (!ur.isDownloadable()) {
            throw new Exception("No downloadable update for " + info.getName());
        }
        File jar = info.getJarFile();
        if (jar == null) {
            throw new Exception("Jar file of " + info.getName() + " is unknown");
        }

        if (plugin.getConfigManager().isBackupBeforeUpdate()) {
            File backups = new File(plugin.getDataFolder(), "backups");
            backups.mkdirs();
            // e.g. backups/ViaVersion-5.0.1.jar
            File backup = new File(backups, info.getName() + "-" + info.getVersion() + ".jar");
            Files.copy(jar.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[Installer] Backed up " + jar.getName() + " → " + backup.getPath());
        }

        File target = new File(plugin.getServer().getUpdateFolderFile(), jar.getName());
        PluginDownloader.download(ur.getDownloadUrl(), target, plugin.getLogger());
    }

    /**
     * Sends one line for an outdated plugin: a clickable [Update] that runs {@code /cg update}
     * when the update is downloadable, else a note that it must be updated by hand.
     */
    public void sendUpdatePrompt(Player player, PluginInfo info) {
        UpdateResult ur = info.getUpdateResult();
        Component line = Component.text("  • " + info.getName() + " ", NamedTextColor.WHITE)
                .append(Component.text(info.getVersion() + " → " + ur.getLatestVersion() + " ", NamedTextColor.YELLOW));
        if (ur.isDownloadable()) {
            line = line.append(Component.text("[Update]", NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/cg update " + info.getName()))
                    .hoverEvent(HoverEvent.showText(Component.text(
                            "Stage the download of " + ur.getLatestVersion() + "; restart to apply"))));
        } else {
            line = line.append(Component.text("(manual update)", NamedTextColor.GRAY));
        }
        player.sendMessage(line);
    }
}
