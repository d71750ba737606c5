/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: serialisable objects. */
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that can be written as a map of its values. A class that implements it also offers
 * {@code public static T deserialize(Map<String, Object>)}, which builds it back.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
