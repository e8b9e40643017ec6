// Stand-in for the LiteBans plug-in: present and enabled, so its Database answers mute checks,
// and a muted player's chat is held back as LiteBans does.
package standin.plugins;

import litebans.api.Database;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class LiteBansStandIn extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (Database.get().isPlayerMuted(event.getPlayer().getUniqueId(), null)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("You are muted.");
        }
    }
}
