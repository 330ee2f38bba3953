package dev.ray.compatguard.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;

/** Runs work off the main thread through the server's scheduler. */
public final class AsyncUtil {

    /**
     * This is a static helper class, so it has no instances.
     */
    private AsyncUtil() {}

    /**
     * Runs the task on an async worker. The returned future completes on that worker with the
     * task's value, or exceptionally with what it threw; callers that message players must hop
     * back to the main thread.
     */
    public static <T> CompletableFuture<T> async(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                future.complete(task.call());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
