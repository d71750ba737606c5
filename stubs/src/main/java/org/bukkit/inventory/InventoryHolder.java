/* Stand-in for the Bukkit API, written for SKCrates: what an inventory belongs to. */
package org.bukkit.inventory;

/** The owner of an inventory. */
public interface InventoryHolder {

    Inventory getInventory();
}
