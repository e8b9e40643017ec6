// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

import standin.server.StandInServer;

/** Base of every stand-in entity: id, position, scheduler, and the server-internal handle. */
public abstract class CraftEntity implements Entity {

    private static final AtomicInteger IDS = new AtomicInteger();

    protected final StandInServer server;
    private final UUID uuid;
    private final int entityId = IDS.incrementAndGet();
    protected volatile Location location;

    protected CraftEntity(StandInServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
    }

    /** The server-internal entity behind this one: a player's ServerPlayer, none for other entities. */
    public Object getHandle() { return null; }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return entityId; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /** Still in the world (a player: still online). */
    public boolean isValid() { return true; }

    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null) return false;
        location = target.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public EntityScheduler getScheduler() { return server.scheduler().entity(this); }
}
