// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value that never changes once set. */
public class FixedMetadataValue implements MetadataValue {

    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.value = value; }

    @Override
    public Object value() { return value; }
}
