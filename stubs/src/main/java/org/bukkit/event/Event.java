// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event;

/** Something that happened on the server, passed to every listener that handles its type. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
