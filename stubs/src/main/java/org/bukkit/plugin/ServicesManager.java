/* Stand-in for the Bukkit API, written for SKCrates: the registry of services plugins offer. */
package org.bukkit.plugin;

/** Service providers, registered by plugins and found by the service's class. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin);

    /** The provider registered first, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
