// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.scheduler;

/** A task handed to the {@link BukkitScheduler}. */
public interface BukkitTask {
}
