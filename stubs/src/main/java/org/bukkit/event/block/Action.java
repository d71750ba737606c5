/* Stand-in for the Bukkit API, written for SKCrates: what kind of click an interaction is. */
package org.bukkit.event.block;

/** The click of a {@code PlayerInteractEvent}. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
