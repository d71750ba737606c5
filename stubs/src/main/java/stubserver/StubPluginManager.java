/* Stand-in for a Bukkit server, written for SKCrates: plugins, events and services. */
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded plugins in load order, their enabling and disabling, event delivery and services. */
public final class StubPluginManager implements PluginManager, ServicesManager {

    private final StubServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new ArrayList<>();

    StubPluginManager(StubServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        if (plugins.putIfAbsent(plugin.getName().toLowerCase(Locale.ROOT), plugin) != null) {
            throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        // Lookup ignores case here. Bukkit matches the name exactly, reading spaces as
        // underscores.
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable error) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName(), error);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which is not an
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        methods.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(method -> {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) return;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                return;
            }
            method.setAccessible(true);
            HandlerList.register(new HandlerList.Registered(plugin, listener, method, params[0],
                    handler.priority(), handler.ignoreCancelled()));
        });
    }

    /** Hands the event to the handlers of its type, by priority; a failing handler is logged. */
    public void callEvent(Event event) {
        // No thread check is made here. Bukkit throws when an asynchronous event is called on the
        // main thread, or a synchronous one off it.
        for (HandlerList.Registered handler : HandlerList.handlersFor(event)) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // services

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    public synchronized void unregisterAll(Plugin plugin) {
        services.removeIf(r -> r.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // The first provider registered for the service wins. In Bukkit each registration carries
        // a priority, and the highest one is returned.
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service) return (RegisteredServiceProvider<T>) r;
        }
        return null;
    }

}
