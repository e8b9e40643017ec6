// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Who caused a hit. */
public interface DamageSource {
    /** The entity ultimately responsible (the shooter, the one who lit the explosive), or {@code null}. */
    Entity getCausingEntity();
}
