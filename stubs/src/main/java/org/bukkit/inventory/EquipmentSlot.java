/* Stand-in for the Bukkit API, written for SKCrates: a place something is held or worn. */
package org.bukkit.inventory;

/** The main hand, which every click of the stand-in uses. */
public enum EquipmentSlot {
    HAND
}
