// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

/** A splash potion bursting; each affected entity has an intensity (0 = unaffected). */
public class PotionSplashEvent extends EntityEvent {

    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affected) {
        super(potion);
        this.affected = affected;
    }

    public ThrownPotion getPotion() { return (ThrownPotion) entity; }
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(affected.keySet()); }
    /** The intensity for the entity, 0 when it is not affected. */
    public double getIntensity(LivingEntity entity) { return affected.getOrDefault(entity, 0.0); }

    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) affected.remove(entity);
        else affected.put(entity, Math.min(intensity, 1.0));
    }
}
