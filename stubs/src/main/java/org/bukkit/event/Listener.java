// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
