/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the in-memory persistent data container. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A persistent data container held in memory, with the primitive values as stored. */
public final class BasicPersistentDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Unlike Bukkit, which rejects a null key, type or value, this stub stores whatever
        // toPrimitive returns without any check.
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + stored.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public BasicPersistentDataContainer copy() {
        BasicPersistentDataContainer copy = new BasicPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Key text to stored value, for serialising. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.toString(), value));
        return map;
    }

    public static BasicPersistentDataContainer fromMap(Map<?, ?> map) {
        BasicPersistentDataContainer container = new BasicPersistentDataContainer();
        map.forEach((key, value) -> container.values.put(NamespacedKey.fromString(String.valueOf(key)), value));
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicPersistentDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
