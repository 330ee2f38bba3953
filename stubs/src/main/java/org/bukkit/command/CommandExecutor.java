// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.command;

/** Runs a command; false makes the server print the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
