/* Stand-in for the Bukkit API, written for SKCrates: the order handlers are called in. */
package org.bukkit.event;

/** Handler order: LOWEST is called first, HIGH last. */
public enum EventPriority {
    LOWEST, NORMAL, HIGH
}
