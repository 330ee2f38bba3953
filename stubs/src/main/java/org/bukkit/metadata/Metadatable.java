// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.metadata;

import java.util.List;

/** Something that carries values set by plug-ins under a key. */
public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
}
