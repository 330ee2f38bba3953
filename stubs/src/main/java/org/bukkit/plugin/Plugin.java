// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.plugin;

import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin {
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Server getServer();
}
