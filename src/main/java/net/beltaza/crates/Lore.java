package net.beltaza.crates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.text.Text;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Writes lore lines onto items, rendered through the given placeholders
 * and colours.
 */
final class Lore {

    private Lore() { }

    /** Appends the given lines, rendered, under the lore already there. */
    static ItemStack append(ItemStack item, List<String> lines, Map<String, String> placeholders) {
        // A null item, or no lines to add, returns the item unchanged.
        if (item == null || lines == null || lines.isEmpty()) { return item; }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) { return item; }
        // Existing lore is copied into a new list, and the rendered lines go after it.
        List<String> combined = meta.getLore() == null
                ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        combined.addAll(Text.lore(Text.apply(lines, placeholders)));
        meta.setLore(combined);
        item.setItemMeta(meta);
        return item;
    }

    /** Replaces the lore with the given lines, rendered. */
    static ItemStack set(ItemStack item, List<String> lines, Map<String, String> placeholders) {
        if (item == null) { return null; }
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as air, are returned untouched.
        if (meta == null) { return item; }
        meta.setLore(Text.lore(Text.apply(lines, placeholders)));
        item.setItemMeta(meta);
        return item;
    }
}
