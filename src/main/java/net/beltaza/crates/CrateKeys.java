package net.beltaza.crates;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The tag that turns an ordinary item into a key for one crate, stored in the
 * item's PersistentDataContainer.
 */
public final class CrateKeys {

    /**
     * Null until init runs. Until then build returns null and no item counts as a key.
     */
    private static NamespacedKey tag;

    private CrateKeys() {
    }

    public static void init(Plugin plugin) {
        tag = new NamespacedKey(plugin, "crate_key");
    }

    /**
     * @return the key stack for a crate - the crate's own key item tagged
     *         with its key id - or {@code null} when the crate has no key
     *         item or the tag is not initialised.
     */
    public static ItemStack build(Crate crate, int amount) {
        ItemStack key = crate.keyItem();
        if (key == null || tag == null) {
            return null;
        }
        // Clamped to 1..max stack size: 100 with a 64 stack gives 64, and 0 or a negative amount
        // gives 1.
        key.setAmount(Math.max(1, Math.min(key.getMaxStackSize(), amount)));

        ItemMeta meta = key.getItemMeta();
        if (meta != null) {
            // Only this key id is matched later, so crates sharing a key id accept each other's
            // keys.
            meta.getPersistentDataContainer().set(tag, PersistentDataType.STRING, crate.keyId());
            key.setItemMeta(meta);
        }
        return key;
    }

    /** @return the key id carried by an item, or {@code null} when it is no key. */
    public static String keyIdOf(ItemStack item) {
        if (item == null || tag == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(tag, PersistentDataType.STRING);
    }

    /** True when the item is a key for this crate. */
    public static boolean matches(ItemStack item, Crate crate) {
        String keyId = keyIdOf(item);
        return keyId != null && keyId.equals(crate.keyId());
    }

    /** Counts the player's keys for this crate across their whole inventory. */
    public static int count(Player player, Crate crate) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (matches(item, crate)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Removes keys: either all {@code amount} are taken or nothing is when
     * the player holds too few.
     */
    public static boolean take(Player player, Crate crate, int amount) {
        // The count comes first so a partial removal never happens. An amount of zero or less
        // takes nothing and returns true.
        if (count(player, crate) < amount) {
            return false;
        }
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // Stops as soon as the amount is covered. Stacks used up completely are cleared from their
        // slot, and the last one is reduced.
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack item = contents[slot];
            if (!matches(item, crate)) {
                continue;
            }
            int take = Math.min(remaining, item.getAmount());
            remaining -= take;
            if (item.getAmount() == take) {
                player.getInventory().setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - take);
            }
        }
        return true;
    }
}
