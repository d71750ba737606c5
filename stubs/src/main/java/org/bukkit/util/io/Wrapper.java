/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the object streams' wrapper. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** What the object streams write in place of a {@link ConfigurationSerializable}: its class and values. */
final class Wrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final LinkedHashMap<String, Object> values;

    Wrapper(ConfigurationSerializable object) {
        type = object.getClass().getName();
        values = new LinkedHashMap<>(object.serialize());
    }

    /** The object again, built by its class's static {@code deserialize(Map)}. */
    Object unwrap() throws IOException {
        try {
            Class<?> target = Class.forName(type, true, Wrapper.class.getClassLoader());
            if (!ConfigurationSerializable.class.isAssignableFrom(target)) {
                throw new InvalidObjectException(type + " is not serialisable");
            }
            return target.getMethod("deserialize", Map.class).invoke(null, values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Could not read a " + type, e);
        }
    }
}
