// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A world: a name, a spawn at 0, 64, 0 and whether beds and respawn anchors work (they explode where not). */
public final class StandInWorld implements World {

    private final String name;
    private final boolean bedWorks;
    private final boolean anchorWorks;
    private final Location spawn;

    StandInWorld(String name, boolean bedWorks, boolean anchorWorks) {
        this.name = name;
        this.bedWorks = bedWorks;
        this.anchorWorks = anchorWorks;
        this.spawn = new Location(this, 0, 64, 0);
    }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean isBedWorks() { return bedWorks; }
    @Override public boolean isRespawnAnchorWorks() { return anchorWorks; }

    @Override public Chunk getChunkAt(Location location) { return new Chunk() { }; }

    /** A block of the given type at the location (the stand-in keeps no terrain). */
    public record StandInBlock(Material type, Location location) implements Block {
        @Override public Material getType() { return type; }
        @Override public World getWorld() { return location.getWorld(); }
        @Override public Location getLocation() { return location.clone(); }
    }
}
