/* Stand-in for the Bukkit API, written for SKCrates: a place something is held or worn. */
package org.bukkit.inventory;

/** The hands and the armour slots. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
