// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread, counted in ticks (20 a second), or on a worker thread.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
