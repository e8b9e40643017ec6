// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

/** A splash potion bursting; each affected entity has an intensity (0 = unaffected). */
public class PotionSplashEvent extends EntityEvent implements Cancellable {

    private final Map<LivingEntity, Double> affected;
    private boolean cancelled;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affected) {
        super(potion);
        this.affected = affected;
    }

    @Override
    public ThrownPotion getEntity() { return (ThrownPotion) entity; }
    public ThrownPotion getPotion() { return getEntity(); }
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(affected.keySet()); }
    /** The intensity for the entity, 0 when it is not affected. */
    public double getIntensity(LivingEntity entity) { return affected.getOrDefault(entity, 0.0); }

    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) affected.remove(entity);
        else affected.put(entity, Math.min(intensity, 1.0));
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
