// Stand-in for the LiteBans plug-in: present and enabled, so its Database answers mute checks.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class LiteBansStandIn extends JavaPlugin {
}
