// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.metadata;

/** One value stored on a {@link Metadatable}. */
public interface MetadataValue {
    Object value();
}
