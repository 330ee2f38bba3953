// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.entity;

import java.util.UUID;

/** A connected player. */
public interface Player extends HumanEntity {
    UUID getUniqueId();
    boolean isOnline();
}
