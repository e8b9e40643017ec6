// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR; MONITOR only watches the outcome. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, MONITOR
}
