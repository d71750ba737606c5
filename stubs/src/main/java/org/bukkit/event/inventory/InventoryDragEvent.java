/* Stand-in for the Bukkit API, written for SKCrates: items spread over slots by dragging. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A drag of the cursor's items over slots of a view; the stand-in's console has no drag. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
