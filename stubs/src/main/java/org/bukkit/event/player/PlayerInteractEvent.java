// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent {

    private final Action action;
    private final Block clicked;

    public PlayerInteractEvent(Player who, Action action, Block clicked) {
        super(who);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() { return action; }
    /** The block clicked, {@code null} for a click into the air. */
    public Block getClickedBlock() { return clicked; }
}
