// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    World getWorld();
    Location getLocation();
}
