// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    /** The custom name, {@code ""} when none is set. */
    String getDisplayName();
    void setDisplayName(String name);
    /** A copy of the lore lines, {@code null} when none are set. */
    List<String> getLore();
    void setLore(List<String> lore);
}
