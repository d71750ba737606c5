/* Stand-in for the Bukkit API, written for SKCrates: a thing in a world. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** An entity: players, text displays, dropped items. */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** Takes the entity out of its world. */
    void remove();

    /** False once removed (or, for a player, once gone). */
    boolean isValid();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void setPersistent(boolean persistent);
}
