// Stand-in server runtime (the Minecraft server host is not available here): runs the plug-in for tests and the console.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plug-ins (in load order) and the event handlers they registered. */
public final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
            EventPriority priority, boolean ignoreCancelled, long order) { }

    private static final Comparator<Handler> ORDER =
            Comparator.comparing(Handler::priority).thenComparingLong(Handler::order);

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /** Sorted by priority, then registration order; replaced whole on every change. */
    private volatile List<Handler> handlers = List.of();
    private long registrations;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) { plugins.add(plugin); }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> next = new ArrayList<>(handlers);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            next.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled(), registrations++));
        }
        next.sort(ORDER);
        handlers = List.copyOf(next);
    }

    /** Removes every handler of the listener ({@code HandlerList.unregisterAll}). */
    public synchronized void unregisterEvents(Listener listener) {
        handlers = handlers.stream().filter(h -> h.listener() != listener).toList();
    }

    private synchronized void unregisterEvents(Plugin plugin) {
        handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
    }

    /** Passes the event to every handler of its type or a supertype, LOWEST first and MONITOR last. */
    public void callEvent(Event event) {
        // No thread check is made before running handlers: Bukkit throws IllegalStateException
        // when an asynchronous event is fired from the main thread, or a synchronous one from
        // another thread, while this stub runs every handler on whatever thread calls.
        for (Handler handler : handlers) {
            // Handlers are matched by instanceof on their parameter type, so a handler for a
            // supertype also receives every subtype event; Bukkit instead dispatches through the
            // HandlerList of the event class and already refuses, at registration, a handler whose
            // event type has no getHandlerList.
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plug-in's tasks, services and event handlers go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), t);
        }
        server.scheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregisterEvents(plugin);
    }
}
