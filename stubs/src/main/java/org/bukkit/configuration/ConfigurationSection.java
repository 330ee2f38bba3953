// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.configuration;

import java.util.List;

/** Values under dotted paths such as "discord.enabled". */
public interface ConfigurationSection {

    boolean contains(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    /** A missing path gives an empty list. */
    List<String> getStringList(String path);
    /** Null unless the path holds a section. */
    ConfigurationSection getConfigurationSection(String path);
}
