/* Stand-in for the Bukkit API, written for SKCrates: the kind of an inventory click. */
package org.bukkit.event.inventory;

/** The mouse button and modifier of a click. */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
