package net.beltaza.crates.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.crates.lib.item.Items;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu drawn from config: a layout of symbols, a title and the buttons under {@code items},
 * each an item and an optional {@code action}.
 */
public final class MenuConfig {

    /** Rows of up to nine symbols; a space is an empty slot. */
    public static final class Layout {

        private final List<String> rows;

        private Layout(List<String> rows) {
            this.rows = rows;
        }

        /** The symbol at a slot, a space outside the layout. */
        char symbolAt(int slot) {
            int row = slot / 9;
            if (slot < 0 || row >= rows.size()) {
                return ' ';
            }
            String line = rows.get(row);
            return slot % 9 < line.length() ? line.charAt(slot % 9) : ' ';
        }

        int size() {
            return rows.size() * 9;
        }

        /** The slots holding the symbol, in reading order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < size(); slot++) {
                if (symbolAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    private final String title;
    private final Layout layout;
    private final Map<Character, ItemStack> buttons;
    private final Map<Character, String> actions;

    private MenuConfig(String title, Layout layout, Map<Character, ItemStack> buttons, Map<Character, String> actions) {
        this.title = title;
        this.layout = layout;
        this.buttons = buttons;
        this.actions = actions;
    }

    /**
     * Reads the layout at {@code layoutPath}, the {@code title} beside it and the top-level
     * {@code items} section.
     */
    public static MenuConfig load(ConfigurationSection section, String layoutPath, Logger log) {
        int dot = layoutPath.lastIndexOf('.');
        String title = section.getString(dot < 0 ? "title" : layoutPath.substring(0, dot) + ".title", "");
        String where = section.getCurrentPath() == null || section.getCurrentPath().isEmpty()
                ? layoutPath : section.getCurrentPath() + "." + layoutPath;

        List<String> rows = new ArrayList<>(section.getStringList(layoutPath));
        if (rows.isEmpty() || rows.size() > 6) {
            log.warning("Menu layout '" + where + "' has " + rows.size() + " rows - a menu has 1 to 6"
                    + (rows.isEmpty() ? ", so it shows one empty row." : "; the rows past the sixth are left out."));
        }
        if (rows.isEmpty()) {
            rows.add("");
        }
        while (rows.size() > 6) {
            rows.remove(6);
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).length() > 9) {
                log.warning("Menu layout '" + where + "' row " + (i + 1) + " has more than 9 symbols - the rest is left out.");
                rows.set(i, rows.get(i).substring(0, 9));
            }
        }

        Map<Character, ItemStack> buttons = new HashMap<>();
        Map<Character, String> actions = new HashMap<>();
        ConfigurationSection items = section.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection button = items.getConfigurationSection(key);
                if (key.length() != 1 || button == null) {
                    log.warning("Menu button 'items." + key + "' is not one symbol with settings - skipped.");
                    continue;
                }
                String action = button.getString("action", "");
                if (action != null && !action.isBlank()) {
                    actions.put(key.charAt(0), action.trim().toLowerCase(Locale.ROOT));
                }
                // An entry with only an action draws nothing.
                if (!button.getKeys(false).stream().allMatch("action"::equals)) {
                    ItemStack item = Items.read(button, log, Map.of());
                    if (item != null) {
                        buttons.put(key.charAt(0), item);
                    }
                }
            }
        }
        return new MenuConfig(title == null ? "" : title, new Layout(rows), buttons, actions);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.size() / 9;
    }

    public Layout layout() {
        return layout;
    }

    /**
     * Puts each symbol's item in its slots with the placeholders applied, marked as shown only;
     * content, space and item-less slots are emptied.
     */
    public void render(Inventory inv, Map<String, String> placeholders, char contentSymbol) {
        int size = Math.min(inv.getSize(), layout.size());
        for (int slot = 0; slot < size; slot++) {
            char symbol = layout.symbolAt(slot);
            ItemStack button = symbol == contentSymbol ? null : buttons.get(symbol);
            inv.setItem(slot, button == null ? null : filled(button, placeholders));
        }
    }

    public void render(Inventory inv, Map<String, String> placeholders) {
        render(inv, placeholders, ' ');
    }

    /** Empties the previous-buttons on the first page and the next-buttons on the last. */
    public void paging(Inventory inv, int page, int pages) {
        if (page <= 0) {
            for (int slot : slotsOfAction("previous")) {
                inv.setItem(slot, null);
            }
        }
        if (page >= pages - 1) {
            for (int slot : slotsOfAction("next")) {
                inv.setItem(slot, null);
            }
        }
    }

    /** The action of the button at the slot, or null. */
    public String actionAt(int slot) {
        return actions.get(layout.symbolAt(slot));
    }

    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < layout.size(); slot++) {
            if (action.equals(actionAt(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static ItemStack filled(ItemStack button, Map<String, String> placeholders) {
        ItemStack item = button.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Coloured again after filling, so placeholder values may carry colour codes too.
            if (meta.hasDisplayName()) {
                meta.setDisplayName(Text.item(Text.apply(meta.getDisplayName(), placeholders)));
            }
            if (meta.getLore() != null) {
                meta.setLore(Text.lore(Text.apply(meta.getLore(), placeholders)));
            }
            item.setItemMeta(meta);
        }
        Menu.displayOnly(item);
        return item;
    }
}
