// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

/** Static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running)     { server = running; }
    public static PluginManager getPluginManager()   { return server.getPluginManager(); }
    public static String getVersion()                { return server.getVersion(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }
}
