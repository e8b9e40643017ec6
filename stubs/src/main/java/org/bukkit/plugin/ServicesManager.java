// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** The registration with the highest priority, or {@code null}. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
