// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
