// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION
    }

    private final DamageCause cause;
    private final DamageSource source;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource source) {
        super(damagee);
        this.cause = cause;
        this.source = source;
    }

    public DamageCause getCause() { return cause; }
    public DamageSource getDamageSource() { return source; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
