// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    private String usage = "";
    private String permission;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor)   { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public void setUsage(String usage)                   { this.usage = usage; }
    public void setPermission(String permission)         { this.permission = permission; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!testPermission(sender)) return true;
        // Bukkit runs the owning plug-in when no executor is set and throws CommandException when
        // the plug-in is disabled; here both cases print Unknown command.
        if (executor == null || !owner.isEnabled()) {
            sender.sendMessage("§cUnknown command.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // When no completer answers, Bukkit offers online player names; this stub offers nothing.
        if (completer == null || permission != null && !sender.hasPermission(permission)) return List.of();
        List<String> offered = completer.onTabComplete(sender, this, alias, args);
        return offered == null ? List.of() : offered;
    }

    private boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
