/* Stand-in for the Bukkit API, written for SKCrates: a thing in a world. */
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;

/** An entity: players, text displays, dropped items. */
public interface Entity {

    Location getLocation();

    World getWorld();

    /** Takes the entity out of its world. */
    void remove();

    /** False once removed. */
    boolean isValid();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void setPersistent(boolean persistent);
}
