/* Stand-in for the Bukkit API, written for SKCrates: a player who may or may not be online. */
package org.bukkit;

import java.util.UUID;

/** A player known by name and UUID, online or not. */
public interface OfflinePlayer {

    /** The name, or null for a player the server never saw. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
