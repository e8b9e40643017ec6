// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
}
