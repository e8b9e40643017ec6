// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services plug-ins offer each other (Vault's Economy), the highest priority first. */
public final class StandInServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> next = new ArrayList<>(providers);
        next.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        next.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
        providers.clear();
        providers.addAll(next);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() == service) return (RegisteredServiceProvider<T>) r;
        }
        return null;
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(r -> r.getPlugin() == plugin);
    }
}
