// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A chat line, usually fired off the main thread. Not cancelled, it goes to every recipient as the format says. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private final String format = "<%1$s> %2$s";
    private final Set<Player> recipients;
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> recipients) {
        super(who, async);
        this.message = message;
        this.recipients = recipients;
    }

    public String getMessage() { return message; }
    /** A {@link String#format} pattern: 1 is the display name, 2 the message. */
    public String getFormat() { return format; }
    public Set<Player> getRecipients() { return recipients; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
