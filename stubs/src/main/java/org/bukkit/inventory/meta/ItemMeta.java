/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: item meta. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** The data of an item beyond its type and amount. An item hands out and takes copies of it. */
public interface ItemMeta extends Cloneable, PersistentDataHolder, ConfigurationSerializable {

    boolean hasDisplayName();

    /** The display name; null when there is none. */
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore lines, or null when there are none. */
    List<String> getLore();

    /** Null or an empty list removes the lore. */
    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    /** The enchantments and their levels, a copy. */
    Map<Enchantment, Integer> getEnchants();

    /** Adds or replaces an enchantment; true when that changed the meta. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    /** True or false forces the glint on or off; null leaves it to the enchantments. */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
