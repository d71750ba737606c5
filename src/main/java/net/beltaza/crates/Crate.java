package net.beltaza.crates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.beltaza.crates.lib.item.Items;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One crate: its rewards, its menu layout, and where its blocks are in the world.
 *
 * <p>A crate YAML carries mode, particles, hologram and rewards. The menu it
 * opens is either the shared one or, when the crate file defines its own
 * (see {@link MenuAssets}), a menu of its own.</p>
 */
public final class Crate {

    /** How this crate hands out a reward. */
    public enum Mode {
        /** Open the menu, pick a prize, confirm on a second menu. */
        PICK,
        /** A moving strip of prizes lands on this one. */
        ROLL,
        /** No menu and no rolling: the weighted draw happens at once. */
        INSTANT,
        ;

        /** Reads the {@code mode} setting, accepting a few alternative spellings. */
        static Mode parse(String raw, Logger log, String crateId) {
            if (raw == null || raw.isBlank()) return PICK;
            return switch (raw.trim().toUpperCase(Locale.ROOT)) {
                case "PICK", "CHOOSE", "SELECT" -> PICK;
                case "ROLL", "ROLLING", "SPIN" -> ROLL;
                case "INSTANT", "NONE", "NOWAIT" -> INSTANT;
                default -> {
                    log.warning("Crate '" + crateId + "': mode '" + raw
                            + "' is not pick, roll or instant - falling back to pick.");
                    yield PICK;
                }
            };
        }
    }

    /** One floating part of the hologram: its height above the crate and its lines. */
    public record HologramPart(double height, List<String> lines) { }

    private final File file;
    private final String id;

    private final String displayName;
    private final String colour;
    private final List<String> description;
    private final String keyId;
    private final String keyName;
    private final ItemStack keyItem;
    private final boolean enabled;
    private final String permission;
    private final int keyCost;
    private final long cooldownMillis;
    private final boolean openWithoutKey;
    private final boolean lidAnimation;
    private final String titleOverride;
    private final Mode mode;
    private final List<BlockPos> blocks;
    private final List<HologramPart> holograms;

    /** The menu this crate opens - shared, or this crate's own. */
    private final MenuAssets menu;

    /** True when {@link #menu} was built by this crate rather than shared. */
    private final boolean ownMenu;

    private final List<Reward> rewards;

    /**
     * The reward slots of the menu, per page. Rewards without a fixed slot
     * flow into the next free content slot; a crate with more rewards than fit
     * gets further pages, so a reward is never hidden.
     */
    private final List<Map<Integer, Reward>> pages;

    private final ItemStack icon;
    private final CrateParticles particles;

    private Crate(File file, ConfigurationSection shared, MenuAssets sharedMenu, Logger log) {
        this.file = file;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // The id is the file name without a trailing .yml in any case, lower-cased: "Gold_Box.YML"
        // becomes "gold_box".
        this.id = file.getName().replaceAll("(?i)\\.yml$", "").toLowerCase(Locale.ROOT);

        this.displayName = cfg.getString("display-name", prettify(id));
        this.colour = cfg.getString("colour", cfg.getString("color", "&f"));
        // key-id defaults to the crate id and is always lower-cased.
        this.keyId = cfg.getString("key-id", id).toLowerCase(Locale.ROOT);
        this.keyName = cfg.getString("key-name", displayName);
        this.description = new ArrayList<>(cfg.getStringList("description"));
        this.enabled = cfg.getBoolean("enabled", true);
        this.permission = cfg.getString("permission", "");
        // 0 or a negative keys-per-open is read as 1.
        this.keyCost = Math.max(1, cfg.getInt("keys-per-open", 1));
        this.lidAnimation = cfg.getBoolean("lid-animation", true);
        this.titleOverride = cfg.getString("menu-title", "");
        this.mode = Mode.parse(cfg.getString("mode", "pick"), log, id);

        // "default" in any case, or no value, uses open.default-cooldown-seconds from settings.
        // Otherwise the crate's number is used, clamped at 0: 30 gives 30000 ms. A non-numeric
        // value other than default reads as 0.
        String cooldownValue = cfg.getString("cooldown-seconds", "default");
        if (cooldownValue != null && cooldownValue.equalsIgnoreCase("default")) {
            this.cooldownMillis = Math.max(0, shared.getInt("open.default-cooldown-seconds", 0)) * 1000L;
        } else {
            this.cooldownMillis = Math.max(0, cfg.getInt("cooldown-seconds", 0)) * 1000L;
        }

        // open-without-key is true, false or default. Anything but a boolean
        // reads the value from settings.yml.
        Object rawOpen = cfg.get("open-without-key");
        // Only a YAML boolean counts. A quoted "true" is a String, so it warns and uses the
        // settings value.
        if (rawOpen instanceof Boolean b) {
            this.openWithoutKey = b;
        } else {
            if (rawOpen != null && !"default".equalsIgnoreCase(String.valueOf(rawOpen).trim())) {
                log.warning("Crate '" + id + "': open-without-key '" + rawOpen
                        + "' is not true, false or default - using the value from settings.yml.");
            }
            this.openWithoutKey = shared.getBoolean("interaction.open-without-key", true);
        }

        // Accept both `locations` and `blocks`.
        List<String> rawBlocks = cfg.getStringList("locations");
        if (rawBlocks.isEmpty()) {
            rawBlocks = cfg.getStringList("blocks");
        }
        List<BlockPos> parsed = new ArrayList<>();
        for (String raw : rawBlocks) {
            BlockPos pos = BlockPos.parse(raw);
            if (pos == null) {
                log.warning("Crate '" + id + "': location '" + raw
                        + "' is not in the form World;x;y;z and was ignored.");
            } else {
                parsed.add(pos);
            }
        }
        this.blocks = Collections.unmodifiableList(parsed);
        this.holograms = readHolograms(cfg);

        // Reads displayName, colour, keyId, keyName and keyCost, so those fields must be assigned
        // before this call.
        Map<String, String> placeholders = basePlaceholders();

        // The menu: the crate's own when it defines one, otherwise the shared one.
        MenuAssets own = MenuAssets.from(cfg, cfg, log);
        this.menu = own != null ? own : sharedMenu;
        this.ownMenu = own != null;

        List<Reward> loaded = new ArrayList<>();
        ConfigurationSection rewardSection = cfg.getConfigurationSection("rewards");
        if (rewardSection != null) {
            // Rewards keep file order. Non-section entries, and entries Reward.parse rejects, are
            // dropped.
            for (String rid : rewardSection.getKeys(false)) {
                ConfigurationSection section = rewardSection.getConfigurationSection(rid);
                if (section == null) continue;
                Reward reward = Reward.parse(section, id, log);
                if (reward != null) loaded.add(reward);
            }
        }

        // Build the menu item once per reward. Pick crates get the selection
        // lore; the others get the roll lore with %chance% filled in from each
        // reward's weight share.
        List<String> selectionLore = mode == Mode.PICK
                ? shared.getStringList("menu.reward-lore-selection")
                : shared.getStringList("menu.reward-lore-roll");

        // Only enabled rewards count toward the total, so each chance is a share of enabled
        // weight: enabled weights 1 and 3 show 25 and 75. Reward permissions play no part here.
        double totalWeight = 0;
        for (Reward reward : loaded) {
            if (reward.enabled()) totalWeight += reward.weight();
        }
        for (Reward reward : loaded) {
            Map<String, String> perReward = new HashMap<>(placeholders);
            perReward.put("weight", trim(reward.weight()));
            perReward.put("chance",
                    mode == Mode.PICK || totalWeight <= 0 ? "" : trim(reward.weight() * 100 / totalWeight));
            reward.buildDisplay(selectionLore, perReward, log);
        }
        this.rewards = Collections.unmodifiableList(loaded);

        // Spread the enabled rewards over the menu's content slots.
        List<Reward> drawable = new ArrayList<>();
        for (Reward reward : loaded) {
            if (reward.enabled()) drawable.add(reward);
        }
        // load rejects only a crate with no parsed rewards, so an all-disabled crate still loads.
        if (!loaded.isEmpty() && drawable.isEmpty()) {
            log.warning("Crate '" + id + "' has rewards but every one is disabled - players"
                    + " will see an empty menu until one is enabled.");
        }
        // Only enabled rewards are placed in the menu pages.
        this.pages = paginate(drawable, menu.contentSlots(), id, log);

        this.keyItem = readKeyItem(cfg, placeholders, log);
        this.icon = buildIcon(cfg, displayName, description, placeholders, log);
        // buildIcon falls back to a chest, so icon always has a type to pass here.
        this.particles = CrateParticles.read(cfg.getConfigurationSection("particles"), id, colour, icon.getType(), log);
    }

    /** Loads one crate, or returns null and already logged when it is unusable. */
    public static Crate load(File file, ConfigurationSection shared, MenuAssets sharedMenu, Logger log) {
        Crate crate = new Crate(file, shared, sharedMenu, log);
        // The check is on parsed rewards, enabled or not.
        if (crate.rewards.isEmpty()) {
            log.warning("Crate '" + crate.id + "' has no usable rewards - it would take a key"
                    + " and give nothing back. Skipped.");
            return null;
        }
        return crate;
    }

    private static List<HologramPart> readHolograms(YamlConfiguration cfg) {
        ConfigurationSection section = cfg.getConfigurationSection("hologram");
        if (section == null) return List.of();

        List<HologramPart> parts = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection part = section.getConfigurationSection(key);
            if (part == null) continue;
            List<String> lines = part.getStringList("lines");
            if (lines.isEmpty()) continue;
            // Parts without lines are skipped. Height defaults to 1.2, and order follows the keys.
            parts.add(new HologramPart(part.getDouble("height", 1.2), List.copyOf(lines)));
        }
        return Collections.unmodifiableList(parts);
    }

    private ItemStack readKeyItem(YamlConfiguration cfg, Map<String, String> placeholders, Logger log) {
        ConfigurationSection key = cfg.getConfigurationSection("key-item");
        if (key == null) return null;
        return Items.read(key, log, placeholders);
    }

    /**
     * Splits the rewards over the content slots of one menu page and the ones
     * that follow it. The owner's {@code slot:} numbers still land where they
     * say (on page one); everything else flows around them in order.
     *
     * <p>A fixed slot that is a button, sticks out of the layout or is already
     * taken sends its reward to the flow instead - and when there are too many
     * rewards for one menu the crate gets another page rather than hiding what
     * it cannot fit.</p>
     */
    public static List<Map<Integer, Reward>> paginate(List<Reward> rewards, List<Integer> content,
                                                      String crateId, Logger log) {
        // content is taken in order as the flow order. Fixed slots are only ever placed on page
        // one. A null log makes this silent.
        List<Map<Integer, Reward>> pages = new ArrayList<>();
        if (content.isEmpty()) {
            if (log != null) {
                log.warning("Crate '" + crateId + "': the layout has no content slots, so no reward can"
                        + " be shown. Put '#' characters into the layout.");
            }
            // One empty page, so callers can always read page 0.
            pages.add(Map.of());
            return Collections.unmodifiableList(pages);
        }

        Map<Integer, Reward> page = new LinkedHashMap<>();
        List<Reward> flowing = new ArrayList<>();

        for (Reward reward : rewards) {
            int slot = reward.slot();
            if (slot < 0) {
                flowing.add(reward);
            } else if (!content.contains(slot)) {
                if (log != null) {
                    log.warning("Crate '" + crateId + "': reward '" + reward.id() + "' wants slot " + slot
                            + " but that slot is a button or outside the layout - it flows into the next"
                            + " content slot instead.");
                }
                flowing.add(reward);
            } else if (page.containsKey(slot)) {
                if (log != null) {
                    log.warning("Crate '" + crateId + "': two rewards claim slot " + slot + " - '" + reward.id()
                            + "' flows into the next content slot.");
                }
                flowing.add(reward);
            } else {
                page.put(slot, reward);
            }
        }

        // Fill what is left over in order, rolling onto further pages as each
        // one fills.
        int spot = 0;
        for (Reward reward : flowing) {
            while (spot < content.size() && page.containsKey(content.get(spot))) spot++;
            // A new page is started only when another reward needs a slot, so an exactly full page
            // leaves no empty page behind it.
            if (spot >= content.size()) {
                pages.add(Collections.unmodifiableMap(page));
                page = new LinkedHashMap<>();
                spot = 0;
            }
            page.put(content.get(spot), reward);
            spot++;
        }

        // The last page is always added, even when empty, so the list has at least one page.
        pages.add(Collections.unmodifiableMap(page));
        return Collections.unmodifiableList(pages);
    }

    private static ItemStack buildIcon(YamlConfiguration cfg, String displayName, List<String> description,
                                       Map<String, String> placeholders, Logger log) {
        ConfigurationSection section = cfg.getConfigurationSection("icon");
        if (section != null) {
            ItemStack item = Items.read(section, log, placeholders);
            if (item != null) return item;
        }
        ItemStack fallback = new ItemStack(Material.CHEST);
        ItemMeta meta = fallback.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.item(displayName));
            if (!description.isEmpty()) meta.setLore(Text.lore(description));
            fallback.setItemMeta(meta);
        }
        return fallback;
    }

    private static String trim(double value) {
        // Rounds to one decimal and drops a trailing ".0": 25.0 gives "25", 33.333 gives "33.3"
        // and 0.04 gives "0".
        double rounded = Math.round(value * 10) / 10.0;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    private static String prettify(String id) {
        StringBuilder out = new StringBuilder();
        // Splits on _ and -, capitalising each piece: "gold_box" becomes "Gold Box". Empty pieces
        // from doubled separators are skipped.
        for (String part : id.split("[_-]")) {
            if (part.isEmpty()) continue;
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        }
        return out.toString().trim();
    }

    /** Looks a reward up by the id used in {@code rewards:}. */
    public Reward reward(String rewardId) {
        for (Reward reward : rewards) {
            // Exact, case-sensitive match; disabled rewards are found too. Returns null when no
            // reward has the id.
            if (reward.id().equals(rewardId)) return reward;
        }
        return null;
    }

    /** Weighted draw from {@code candidates}. */
    public Reward draw(List<Reward> candidates, Random random) {
        // Weights are summed as given, and enabled state is not checked. A total of zero or less
        // picks uniformly, or returns null for an empty list.
        double total = 0;
        for (Reward reward : candidates) total += reward.weight();
        if (total <= 0) {
            return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
        }
        // With weights 1 and 3 (total 4), a roll of 2.5 goes to 1.5 after the first reward, then
        // below zero on the second, which is returned.
        double roll = random.nextDouble() * total;
        for (Reward reward : candidates) {
            roll -= reward.weight();
            if (roll < 0) return reward;
        }
        // Reached only when rounding leaves the roll at or above zero after every subtraction.
        return candidates.get(candidates.size() - 1);
    }

    /** Everything {@code viewer} can be given: enabled, weighted and permitted. */
    public List<Reward> drawPool(Player viewer) {
        List<Reward> pool = new ArrayList<>();
        for (Reward reward : rewards) {
            // Disabled and zero-weight rewards are excluded. An empty permission lets everyone
            // draw the reward.
            if (!reward.enabled() || reward.weight() <= 0) continue;
            if (reward.permission().isEmpty() || viewer.hasPermission(reward.permission())) pool.add(reward);
        }
        return pool;
    }

    private Map<String, String> basePlaceholders() {
        Map<String, String> values = new HashMap<>();
        values.put("crate", displayName);
        values.put("crate_caps", displayName.toUpperCase(Locale.ROOT));
        values.put("crate_id", id);
        values.put("color", colour);
        values.put("colour", colour);
        values.put("key_id", keyId);
        values.put("key_name", keyName);
        values.put("key_cost", String.valueOf(keyCost));
        return values;
    }

    public Map<String, String> placeholders() {
        Map<String, String> values = basePlaceholders();
        values.put("rewards", String.valueOf(rewards.size()));
        values.put("mode", mode.name().toLowerCase(Locale.ROOT));
        return values;
    }

    /**
     * The {@code %crate%} family for a crate id with no loaded crate behind it,
     * so messages that name it do not print a bare token.
     */
    public static Map<String, String> missingPlaceholders(String id) {
        // Grey colour and empty key fields, with a key cost and reward count of 0.
        Map<String, String> values = new HashMap<>();
        values.put("crate", id);
        values.put("crate_caps", id.toUpperCase(Locale.ROOT));
        values.put("crate_id", id);
        values.put("color", "&7");
        values.put("colour", "&7");
        values.put("key_id", "");
        values.put("key_name", "");
        values.put("key_cost", "0");
        values.put("rewards", "0");
        values.put("mode", "");
        return values;
    }

    public File file() {
        return file;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String colour() {
        return colour;
    }

    public List<String> description() {
        return Collections.unmodifiableList(description);
    }

    public String keyId() {
        return keyId;
    }

    public String keyName() {
        return keyName;
    }

    /** A copy of the key item, or null when the crate defines none. */
    public ItemStack keyItem() {
        // A clone, so callers cannot alter the stored item. hasKeyItem checks for one without
        // copying.
        return keyItem == null ? null : keyItem.clone();
    }

    public boolean hasKeyItem() {
        return keyItem != null;
    }

    public boolean enabled() {
        return enabled;
    }

    public String permission() {
        return permission;
    }

    public int keyCost() {
        return keyCost;
    }

    public long cooldownMillis() {
        return cooldownMillis;
    }

    public boolean openWithoutKey() {
        return openWithoutKey;
    }

    public boolean lidAnimation() {
        return lidAnimation;
    }

    public Mode mode() {
        return mode;
    }

    /** Returns the override menu title, or an empty string when the crate does not set one. */
    public String titleOverride() {
        return titleOverride;
    }

    public List<BlockPos> blocks() {
        return blocks;
    }

    public List<HologramPart> holograms() {
        return holograms;
    }

    /** The menu layout this crate opens (shared, or its own). */
    public MenuAssets menu() {
        return menu;
    }

    /** True when this crate brings its own menu rather than the shared one. */
    public boolean hasOwnMenu() {
        return ownMenu;
    }

    public List<Reward> rewards() {
        return rewards;
    }

    /**
     * One map of slot to reward per menu page. Every crate has at least one
     * page; more than one means the rewards outgrow a single menu.
     */
    public List<Map<Integer, Reward>> pages() {
        return pages;
    }

    public ItemStack icon() {
        return icon.clone();
    }

    public CrateParticles particles() {
        return particles;
    }
}
