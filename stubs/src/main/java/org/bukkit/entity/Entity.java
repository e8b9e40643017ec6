// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    int getEntityId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    /** Paper: the teleport as a future (Folia moves players only this way). */
    CompletableFuture<Boolean> teleportAsync(Location location);
    /** Paper/Folia: the scheduler that runs work on this entity's thread. */
    EntityScheduler getScheduler();
}
