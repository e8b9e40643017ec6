// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

/** A named group of materials; only the group the plug-in asks about. */
public interface Tag<T> {

    Tag<Material> BEDS = material -> material != null && material.name().endsWith("_BED");

    boolean isTagged(T item);
}
