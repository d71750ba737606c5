/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the Keyed interface. */
package org.bukkit;

/** Something that has a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
