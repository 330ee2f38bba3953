// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getVersion();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    PluginCommand getPluginCommand(String name);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    /** Jars placed here replace the plug-in jar of the same name at the next start. */
    File getUpdateFolderFile();
    Spigot spigot();

    class Spigot {
        public void restart() { throw new UnsupportedOperationException("Not supported by this server"); }
    }
}
