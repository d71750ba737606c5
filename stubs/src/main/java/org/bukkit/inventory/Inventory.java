/* Stand-in for the Bukkit API, written for SKCrates: slots holding items. */
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Numbered slots. As in Bukkit, {@code setItem} stores a copy while {@code getItem} and
 * {@code getContents} give the stored stacks, so changing their amount changes the inventory.
 */
public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** Stacks the items onto similar ones, then into empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    /** The slots that hold items; for a player, the 36 storage slots. */
    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();
}
