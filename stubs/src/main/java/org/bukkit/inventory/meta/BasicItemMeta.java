/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the in-memory item meta. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.BasicPersistentDataContainer;

/** Item meta held in memory: name, lore, enchantments, flags, unbreakable, model data, glint and data container. */
public final class BasicItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;
    private Boolean glintOverride;
    private BasicPersistentDataContainer data = new BasicPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("The item has no custom model data");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer value) {
        customModelData = value;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... added) {
        flags.addAll(List.of(added));
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public BasicPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public BasicItemMeta clone() {
        BasicItemMeta copy = new BasicItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = EnumSet.copyOf(flags);
        copy.unbreakable = unbreakable;
        copy.customModelData = customModelData;
        copy.glintOverride = glintOverride;
        copy.data = data.copy();
        return copy;
    }

    /** Only what is set; enchantments by key, flags by name, the data container by key text. */
    @Override
    public Map<String, Object> serialize() {
        // Unlike Bukkit, whose item meta map also carries a "meta-type" entry naming the kind of
        // meta, this map holds only the values that are set.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            Map<String, Integer> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.getKey().toString(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            map.put("flags", names);
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (glintOverride != null) {
            map.put("enchantment-glint-override", glintOverride);
        }
        if (!data.isEmpty()) {
            map.put("persistent-data", data.toMap());
        }
        return map;
    }

    /** Builds the meta back from what {@link #serialize()} wrote. */
    @SuppressWarnings("unchecked")
    public static BasicItemMeta deserialize(Map<String, Object> map) {
        BasicItemMeta meta = new BasicItemMeta();
        meta.displayName = (String) map.get("display-name");
        meta.setLore((List<String>) map.get("lore"));
        Map<?, ?> levels = (Map<?, ?>) map.getOrDefault("enchants", Map.of());
        levels.forEach((key, level) -> meta.enchants.put(
                Enchantment.getByKey(NamespacedKey.fromString((String) key)), (Integer) level));
        for (Object flag : (List<?>) map.getOrDefault("flags", List.of())) {
            meta.flags.add(ItemFlag.valueOf((String) flag));
        }
        meta.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        meta.customModelData = (Integer) map.get("custom-model-data");
        meta.glintOverride = (Boolean) map.get("enchantment-glint-override");
        meta.data = BasicPersistentDataContainer.fromMap((Map<?, ?>) map.getOrDefault("persistent-data", Map.of()));
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && enchants.equals(that.enchants) && flags.equals(that.flags)
                && unbreakable == that.unbreakable && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(glintOverride, that.glintOverride) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, unbreakable, customModelData, glintOverride, data);
    }

    @Override
    public String toString() {
        return "ItemMeta" + serialize();
    }
}
