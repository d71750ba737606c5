/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: holders of persistent data. */
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
