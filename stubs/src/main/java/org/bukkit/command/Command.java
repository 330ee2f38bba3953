// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.command;

/** A command that the server dispatches by name or alias. */
public abstract class Command {

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
