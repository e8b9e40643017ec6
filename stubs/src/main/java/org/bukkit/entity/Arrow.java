// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
