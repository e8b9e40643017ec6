// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** {@code null} when the server never saw this player. */
    String getName();
    boolean isOnline();
}
