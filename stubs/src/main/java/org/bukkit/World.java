// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

public interface World {
    String getName();
    Location getSpawnLocation();
    /** Loads the chunk at the location. */
    Chunk getChunkAt(Location location);
    boolean isBedWorks();
    boolean isRespawnAnchorWorks();
}
