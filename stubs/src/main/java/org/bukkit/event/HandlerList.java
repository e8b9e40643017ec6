// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

import standin.server.StandInServer;

/** Bukkit keeps handlers per event type; the stand-in keeps them in the plugin manager. */
public final class HandlerList {

    private HandlerList() { }

    /** Removes every handler of the listener, for every event type. */
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() instanceof StandInServer server) server.events().unregisterEvents(listener);
    }
}
