/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: persistent data containers. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored under namespaced keys, each kept in the primitive form of its data type. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null when none is stored; throws when the stored value is of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
