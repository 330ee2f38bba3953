// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.command;

import java.util.List;

/** Offers completions for the argument being typed. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
