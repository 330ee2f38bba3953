// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Knows the loaded plug-ins and hands events to their listeners. */
public interface PluginManager {
    Plugin[] getPlugins();
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
