// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
