/* Stand-in for the Bukkit API, written for SKCrates: a player's own inventory. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** The 36 storage slots of a player, 0 to 8 being the hotbar. */
public interface PlayerInventory extends Inventory {

    @Override
    HumanEntity getHolder();
}
