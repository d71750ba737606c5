/* Stand-in for the Bukkit API, written for SKCrates: what a player sees of an open inventory. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open view: the top inventory above the player's own. Raw slots number the top inventory's
 * slots first, then the player's storage slots 9 to 35, then the hotbar 0 to 8, as in the game.
 */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getItem(int rawSlot);

    ItemStack getCursor();

    String getTitle();

    /** Shows the view under a new title without closing it. */
    void setTitle(String title);

    /** The inventory a raw slot belongs to, or null outside the view. */
    Inventory getInventory(int rawSlot);

    /** The slot within its inventory of a raw slot. */
    int convertSlot(int rawSlot);
}
