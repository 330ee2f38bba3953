// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: the console or a player. */
public interface CommandSender extends Audience {

    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
