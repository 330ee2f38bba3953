// Stand-in for the Paper server API (not Paper): only the members CompatGuard calls.
package org.bukkit.event;

/** Something that happened on the server, handed to the {@link EventHandler} methods of listeners. */
public abstract class Event {
}
