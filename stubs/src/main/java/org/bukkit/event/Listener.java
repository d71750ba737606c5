/* Stand-in for the Bukkit API, written for SKCrates: a holder of event handlers. */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
