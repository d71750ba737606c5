/* Stand-in for the Bukkit API, written for SKCrates: a player closes an inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A view is being closed. */
public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }
}
