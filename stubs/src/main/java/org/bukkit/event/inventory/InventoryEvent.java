/* Stand-in for the Bukkit API, written for SKCrates: an event about an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** An event of an inventory view. */
public abstract class InventoryEvent extends Event {

    protected InventoryView transaction;

    protected InventoryEvent(InventoryView view) {
        transaction = view;
    }

    public InventoryView getView() { return transaction; }
}
