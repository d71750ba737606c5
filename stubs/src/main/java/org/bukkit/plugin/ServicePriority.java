/* Stand-in for the Bukkit API, written for SKCrates: how strongly a provider is preferred. */
package org.bukkit.plugin;

/** Service priorities, lowest first. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
