/* Stand-in for the Bukkit API, written for SKCrates: the kind of an inventory click. */
package org.bukkit.event.inventory;

/** The mouse button and modifier of a click. */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT;

    public boolean isRightClick() { return this == RIGHT; }
    public boolean isShiftClick() { return this == SHIFT_LEFT; }
}
