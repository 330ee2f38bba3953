// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.configuration;

/** A root section that can fall back on a set of defaults. */
public interface Configuration extends ConfigurationSection {

    /** Paths absent here are read from the defaults before the getter's own default applies. */
    void setDefaults(Configuration defaults);
}
