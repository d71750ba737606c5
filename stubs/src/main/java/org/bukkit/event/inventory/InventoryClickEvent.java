/* Stand-in for the Bukkit API, written for SKCrates: a click in an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of a view: below the top inventory's size it is the top one's slot. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() { return getView().convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    /** The hotbar key pressed with the click; the stand-in's clicks use none. */
    public int getHotbarButton() { return -1; }
    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }
    public ItemStack getCursor() { return getView().getCursor(); }
}
