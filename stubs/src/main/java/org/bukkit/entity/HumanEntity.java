/* Stand-in for the Bukkit API, written for SKCrates: a human with an inventory. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: its own inventory, the item on its cursor and the view it has open. */
public interface HumanEntity extends Entity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    /** The open view; with nothing open, the view of the player's own inventory. */
    InventoryView getOpenInventory();

    /** Opens the inventory, closing the open view first. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
