/*
 * Bukkit calls the three handlers for every inventory click, drag and close on the server, and
 * each one looks up the holder of the view's top inventory, acting only when it is a Menu of this
 * listener's plugin. Clicks are cancelled when the menu asks for that by default or when a
 * display-only item is involved, then always passed on to the menu; drags are only cancelled;
 * closes are only forwarded.
 */
package net.beltaza.crates.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Hands clicks and closes in a plugin's menus to the menu, cancelling what the menu does not allow.
 */
public final class MenuListener implements Listener {

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null unless the holder is a Menu whose class shares the plugin's class loader, so another
     * plugin's menus built on the same base are left to that plugin's own listener.
     */
    private Menu menuOf(Inventory top) {
        return top != null && top.getHolder() instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }
        // The cancel comes before onClick, so the menu sees the event already cancelled and can
        // still change that itself.
        if (menu.cancelByDefault() || touchesDisplayOnly(event)) {
            event.setCancelled(true);
        }
        menu.onClick(event);
    }

    /** The clicked item, the cursor, or the hotbar item a number key would swap in. */
    private static boolean touchesDisplayOnly(InventoryClickEvent event) {
        if (Menu.isDisplayOnly(event.getCurrentItem()) || Menu.isDisplayOnly(event.getCursor())) {
            return true;
        }
        // The hotbar button is -1 when no number key was pressed, so the hotbar slot is only
        // checked for number-key swaps.
        int hotbar = event.getHotbarButton();
        return hotbar >= 0 && Menu.isDisplayOnly(event.getWhoClicked().getInventory().getItem(hotbar));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu != null && menu.cancelByDefault()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu != null) {
            menu.onClose(event);
        }
    }
}
