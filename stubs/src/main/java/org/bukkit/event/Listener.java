// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
