// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

/** A 16x16 column of a world; the plug-in only asks for one to be loaded. */
public interface Chunk {
}
