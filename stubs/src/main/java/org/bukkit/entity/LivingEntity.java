// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who killed this entity last, or {@code null}. */
    Player getKiller();
}
