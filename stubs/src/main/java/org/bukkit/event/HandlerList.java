/* Stand-in for the Bukkit API, written for SKCrates: the registered event handlers. */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * The registered handlers of all events. Unlike Bukkit there is one list for every event class;
 * the server picks the handlers whose parameter type the event is.
 */
public final class HandlerList {

    /** One handler method of a listener. */
    public record Registered(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                             EventPriority priority, boolean ignoreCancelled) {
    }

    private static final List<Registered> ALL = new ArrayList<>();

    private HandlerList() {
    }

    public static synchronized void register(Registered handler) {
        ALL.add(handler);
    }

    /** The handlers an event goes to, by priority, in the order they were registered. */
    public static synchronized List<Registered> handlersFor(Event event) {
        return ALL.stream().filter(r -> r.eventType().isInstance(event))
                .sorted(Comparator.comparing(Registered::priority)).toList();
    }

    public static synchronized void unregisterAll(Listener listener) {
        ALL.removeIf(r -> r.listener() == listener);
    }

    public static synchronized void unregisterAll(Plugin plugin) {
        ALL.removeIf(r -> r.plugin() == plugin);
    }

    public static synchronized void unregisterAll() {
        ALL.clear();
    }
}
