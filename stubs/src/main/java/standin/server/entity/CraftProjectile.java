// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.projectiles.ProjectileSource;

import standin.server.StandInServer;

/** A projectile and who shot it; an arrow is a plain one. */
public class CraftProjectile extends CraftEntity implements Projectile {

    private final ProjectileSource shooter;

    public CraftProjectile(StandInServer server, Location location, ProjectileSource shooter) {
        super(server, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override public ProjectileSource getShooter() { return shooter; }

    public static final class CraftThrownPotion extends CraftProjectile implements ThrownPotion {
        public CraftThrownPotion(StandInServer server, Location location, ProjectileSource shooter) {
            super(server, location, shooter);
        }
    }
}
