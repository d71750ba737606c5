package net.beltaza.crates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.crates.lib.item.Items;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The shared write-back path for the crate editors.
 *
 * <p>Two rules live here:
 *
 * <ul>
 *   <li>an unparseable file is never written, so it is not wiped;
 *   <li>the crate is reloaded after every save, so the menus see the new
 *       values.
 * </ul>
 */
public final class CrateEditor {

    private final CratesPlugin module;

    public CrateEditor(CratesPlugin module) {
        this.module = module;
    }

    /**
     * Writes one value and reloads the crate.
     *
     * @return the crate as the plugin now sees it, or {@code null} when the
     *         write was refused (file that no longer parses) or failed.
     */
    public Crate set(Crate crate, String path, Object value) {
        // Nothing is set or saved unless the current file parsed.
        YamlConfiguration yaml = loadOrRefuse(crate);
        if (yaml == null) {
            return null;
        }
        yaml.set(path, value);
        if (!save(yaml, crate)) {
            return null;
        }
        // Reloaded after every save so the menus see the new values.
        return module.reloadCrate(crate.id());
    }

    /** Several values at once. */
    public Crate setAll(Crate crate, Map<String, Object> values) {
        YamlConfiguration yaml = loadOrRefuse(crate);
        if (yaml == null) {
            return null;
        }
        // All values go into one load and one save, so the file is written once.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            yaml.set(value.getKey(), value.getValue());
        }
        if (!save(yaml, crate)) {
            return null;
        }
        return module.reloadCrate(crate.id());
    }

    /** Adds one line to a string-list path and saves. */
    public Crate appendLine(Crate crate, String path, String line) {
        YamlConfiguration yaml = loadOrRefuse(crate);
        if (yaml == null) {
            return null;
        }
        // A missing path yields an empty list, so the first appended line creates the list.
        List<String> list = new ArrayList<>(yaml.getStringList(path));
        list.add(line);
        yaml.set(path, list);
        if (!save(yaml, crate)) {
            return null;
        }
        return module.reloadCrate(crate.id());
    }

    /** True when the file already defines the reward. */
    public boolean rewardExists(Crate crate, String rewardId) {
        // Read only: a file that does not parse loads as empty here, so this returns false.
        return YamlConfiguration.loadConfiguration(crate.file()).contains("rewards." + rewardId);
    }

    /** Creates a reward with default values at the given slot. */
    public Crate createReward(Crate crate, String rewardId, int slot) {
        YamlConfiguration yaml = loadOrRefuse(crate);
        if (yaml == null) {
            return null;
        }
        // If the reward id already exists, these four values are overwritten and its other keys
        // are kept.
        String base = "rewards." + rewardId + ".";
        yaml.set(base + "slot", slot);
        yaml.set(base + "display.material", "CHEST");
        yaml.set(base + "display.name", "&fNew reward");
        yaml.set(base + "enabled", true);
        if (!save(yaml, crate)) {
            return null;
        }
        return module.reloadCrate(crate.id());
    }

    /** Loads the file, or refuses (and logs why) when it does not parse. */
    private YamlConfiguration loadOrRefuse(Crate crate) {
        // load() throws on a parse error. YamlConfiguration.loadConfiguration would return an
        // empty configuration instead, and saving that would wipe the file.
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(crate.file());
            return yaml;
        } catch (Exception exception) {
            module.getLogger().severe("crates/" + crate.file().getName()
                    + " no longer parses - editor write refused so the file is not wiped: " + exception.getMessage());
            return null;
        }
    }

    private boolean save(YamlConfiguration yaml, Crate crate) {
        try {
            yaml.save(crate.file());
            return true;
        } catch (IOException exception) {
            module.getLogger().severe("Editor could not write " + crate.file().getName() + ": " + exception.getMessage());
            return false;
        }
    }

    // Item serializer ------------------------------------------------------

    /**
     * Turns a stack into a config mapping: material, amount, name and lore in
     * config colour codes, enchantments, unbreakable and custom model data,
     * plus the exact item base64-encoded when it can be encoded.
     */
    public static Map<String, Object> serializeItem(ItemStack item) {
        Map<String, Object> map = new LinkedHashMap<>();
        // An empty string means the item has no exact form; the readable fields below are written
        // either way.
        String encoded = Items.encodeExact(item);
        if (!encoded.isEmpty()) {
            map.put("base64", encoded);
        }
        map.put("material", item.getType().name());
        // An amount of 1 is left out.
        if (item.getAmount() > 1) {
            map.put("amount", item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return map;
        }
        if (meta.hasDisplayName()) {
            map.put("name", legacyToConfig(meta.getDisplayName()));
        }
        List<String> lore = meta.getLore();
        if (lore != null && !lore.isEmpty()) {
            List<String> converted = new ArrayList<>(lore.size());
            for (String line : lore) {
                converted.add(legacyToConfig(line));
            }
            map.put("lore", converted);
        }
        if (!meta.getEnchants().isEmpty()) {
            List<String> enchants = new ArrayList<>();
            for (Map.Entry<Enchantment, Integer> enchant : meta.getEnchants().entrySet()) {
                // Written as the key part of the enchantment's namespaced key plus its level, for
                // example "sharpness:5".
                enchants.add(enchant.getKey().getKey().getKey() + ":" + enchant.getValue());
            }
            map.put("enchantments", enchants);
        }
        if (meta.isUnbreakable()) {
            map.put("unbreakable", true);
        }
        if (meta.hasCustomModelData()) {
            map.put("custom-model-data", meta.getCustomModelData());
        }
        return map;
    }

    /**
     * "§x" followed by six "§"+hex-digit pairs; group 1 holds the six pairs.
     */
    private static final Pattern SECTION_HEX = Pattern.compile("\u00a7x((?:\u00a7[0-9a-fA-F]){6})");

    /**
     * Turns section-sign coded text into '&' codes. Hex first: "§x" followed
     * by six paired digits is the Bukkit encoding of a hex colour and is
     * written back as &#RRGGBB.
     */
    public static String legacyToConfig(String text) {
        // Null and empty input both give "".
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher hex = SECTION_HEX.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        // For example, "§x§2§7§F§1§2§3Hi" becomes "&#27F123Hi".
        while (hex.find()) {
            // quoteReplacement stops appendReplacement from reading "$" or "\" as group
            // references.
            hex.appendReplacement(out, Matcher.quoteReplacement("&#" + hex.group(1).replace("\u00a7", "")));
        }
        hex.appendTail(out);
        // Hex runs must be rewritten before this. Otherwise the blanket swap would turn them into
        // "&x&2&7...", and then "§aHi" gives "&aHi".
        return out.toString().replace('\u00a7', '&');
    }
}
