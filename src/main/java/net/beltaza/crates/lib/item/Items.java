/*
 * Turns config into item stacks, either from exact Base64 or from material, name, lore and similar
 * fields, and turns items back into that Base64 form. readList wraps each list entry in a fresh
 * section and passes it to the same private reader as read, with an indexed path for warnings.
 * encodeExact and decode are a pair: what one writes under a base64 key, the other reads back
 * first. freeSlots and give let callers check space before handing over rewards.
 */
package net.beltaza.crates.lib.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.crates.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Items read from config sections, written as exact Base64 and handed to players.
 */
public final class Items {

    /**
     * Three inventory rows plus the hotbar; freeSlots counts no further than this even if the
     * storage array is longer.
     */
    private static final int STORAGE_SLOTS = 36;

    private Items() {
    }

    /**
     * Reads an item: {@code base64} when it decodes, else {@code material}, {@code amount},
     * {@code name}, {@code lore}, {@code enchantments}, {@code unbreakable} and
     * {@code custom-model-data}. Null, with a warning, when the material is unknown or missing.
     */
    public static ItemStack read(ConfigurationSection section, Logger log, Map<String, String> placeholders) {
        // The section's full path only labels warnings.
        return section == null ? null : read(section, section.getCurrentPath(), log, placeholders);
    }

    private static ItemStack read(ConfigurationSection section, String where, Logger log,
                                  Map<String, String> placeholders) {
        // A base64 value that does not decode falls through to the material fields, without any
        // warning.
        ItemStack exact = decode(section.getString("base64", ""));
        if (exact != null) {
            return exact;
        }
        String materialName = section.getString("material", "");
        Material material = materialName == null || materialName.isBlank() ? null : Material.matchMaterial(materialName.trim());
        // Air is refused as well as unknown names, so every stack returned here is a real item.
        if (material == null || material.isAir()) {
            log.warning("Item at '" + where + "': " + (materialName == null || materialName.isBlank()
                    ? "no material is set" : "'" + materialName + "' is not a known item") + " - skipped.");
            return null;
        }
        // Zero or negative amounts become 1, so amount -3 gives a stack of one; no upper limit is
        // applied.
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain stack is returned and the name, lore and other fields are
        // ignored.
        if (meta == null) {
            return item;
        }
        if (section.contains("name")) {
            // Placeholders are filled before colouring, so their values may carry colour codes.
            meta.setDisplayName(Text.item(Text.apply(section.getString("name"), placeholders)));
        }
        List<String> lore = section.getStringList("lore");
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Text.apply(lore, placeholders)));
        }
        for (String entry : section.getStringList("enchantments")) {
            enchant(meta, entry, where, log);
        }
        if (section.getBoolean("unbreakable", false)) {
            meta.setUnbreakable(true);
        }
        if (section.contains("custom-model-data")) {
            meta.setCustomModelData(section.getInt("custom-model-data"));
        }
        item.setItemMeta(meta);
        return item;
    }

    /** {@code key:level}, the key with or without its namespace; a missing level is 1. */
    private static void enchant(ItemMeta meta, String entry, String where, Logger log) {
        String text = entry.trim().toLowerCase(Locale.ROOT);
        int colon = text.lastIndexOf(':');
        int level = 1;
        String key = text;
        // A level is taken only when everything after the last colon is digits: "sharpness:5"
        // gives sharpness at 5, "minecraft:sharpness" stays whole at level 1, and
        // "minecraft:sharpness:3" gives minecraft:sharpness at 3. The check colon > 0 means ":5"
        // stays as the key.
        if (colon > 0 && text.substring(colon + 1).matches("\\d+")) {
            key = text.substring(0, colon);
            level = Integer.parseInt(text.substring(colon + 1));
        }
        // A key without a namespace is read as minecraft's, and a key with invalid characters
        // gives null.
        NamespacedKey namespaced = NamespacedKey.fromString(key);
        Enchantment enchantment = namespaced == null ? null : Enchantment.getByKey(namespaced);
        if (enchantment == null) {
            log.warning("Item at '" + where + "': enchantment '" + entry + "' is unknown - left out.");
            return;
        }
        // The true lets levels above the usual maximum through unchanged.
        meta.addEnchant(enchantment, level, true);
    }

    /** The list of item mappings at {@code path}; entries that do not read are warned about and skipped. */
    public static List<ItemStack> readList(ConfigurationSection section, String path, Logger log) {
        List<ItemStack> items = new ArrayList<>();
        // Null when nothing is set at the path or the value is not a list, and then the result is
        // empty.
        List<?> entries = section.getList(path);
        if (entries == null) {
            return items;
        }
        String base = section.getCurrentPath() == null || section.getCurrentPath().isEmpty()
                ? path : section.getCurrentPath() + "." + path;
        for (int i = 0; i < entries.size(); i++) {
            String where = base + "[" + i + "]";
            ItemStack item = null;
            // Copying the mapping into a new section lets the same field reader handle list
            // entries, with paths like "rewards[2]" in warnings.
            if (entries.get(i) instanceof Map<?, ?> map) {
                YamlConfiguration entry = new YamlConfiguration();
                map.forEach((key, value) -> entry.set(String.valueOf(key), value));
                // List entries get no placeholders.
                item = read(entry, where, log, Map.of());
            } else {
                log.warning("Item at '" + where + "' is not a mapping of item settings - skipped.");
            }
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /** The item as Base64 of Bukkit's object stream; "" when it cannot be written. */
    public static String encodeExact(ItemStack item) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(buffer)) {
            out.writeObject(item);
        } catch (Exception e) {
            // Any failure gives "", which decode takes as no item.
            return "";
        }
        return Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    private static ItemStack decode(String blob) {
        if (blob == null || blob.isBlank()) {
            return null;
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(blob.trim())))) {
            // A stream that holds something other than an ItemStack gives null, the same as a
            // decode failure.
            return in.readObject() instanceof ItemStack item ? item : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Empty slots among the 36 storage slots. */
    public static int freeSlots(Player player) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        int free = 0;
        // The min keeps the loop inside arrays shorter than 36.
        for (int slot = 0; slot < Math.min(STORAGE_SLOTS, storage.length); slot++) {
            if (storage[slot] == null || storage[slot].getType().isAir()) {
                free++;
            }
        }
        return free;
    }

    /** Into the inventory; what does not fit is dropped at the player's feet. */
    public static void give(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        // addItem may change the stack it is given, and callers hand in stored reward items.
        for (ItemStack left : player.getInventory().addItem(item.clone()).values()) {
            // addItem returns the leftover stacks keyed by argument index, so each part that did
            // not fit is dropped where the player stands.
            player.getWorld().dropItem(player.getLocation(), left);
        }
    }
}
