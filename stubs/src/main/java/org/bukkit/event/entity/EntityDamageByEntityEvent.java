// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource source) {
        super(damagee, cause, source);
        this.damager = damager;
    }

    /** What hit: the attacking player, or the projectile. */
    public Entity getDamager() { return damager; }
}
