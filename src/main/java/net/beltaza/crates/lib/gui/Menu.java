package net.beltaza.crates.lib.gui;

import net.beltaza.crates.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * A chest menu for one player. The inventory is held by the menu, so {@link MenuListener} can
 * hand it its clicks and closes.
 */
public abstract class Menu implements InventoryHolder {

    /** Marks items that are only shown; {@link MenuListener} never lets them be taken or placed. */
    private static final NamespacedKey DISPLAY_ONLY = new NamespacedKey("skcrates", "display_only");

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The title before colouring. */
    protected abstract String title();

    protected abstract int rows();

    /** Fills the inventory. */
    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Whether clicks and drags are cancelled before {@link #onClick} sees them. */
    protected boolean cancelByDefault() {
        return true;
    }

    /** Makes a new inventory, draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws again into the open inventory and brings the viewer's title up to date. */
    public void refresh() {
        if (inventory != null) {
            draw();
            InventoryView view = viewer.getOpenInventory();
            String title = Text.chat(title());
            if (view.getTopInventory() == inventory && !title.equals(view.getTitle())) {
                view.setTitle(title);
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** True when the click hit this menu's inventory, not the player's own. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && event.getClickedInventory() == inventory;
    }

    /** True when the menu's class comes from that plugin. */
    public boolean isOwnedBy(Plugin plugin) {
        return getClass().getClassLoader() == plugin.getClass().getClassLoader();
    }

    /** Marks the item as shown only. */
    public static void displayOnly(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(DISPLAY_ONLY, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
    }

    static boolean isDisplayOnly(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(DISPLAY_ONLY, PersistentDataType.BYTE);
    }
}
