/* Stand-in for the Bukkit API, written for SKCrates: an item lying in the world. */
package org.bukkit.entity;

/** A dropped item. */
public interface Item extends Entity {
}
