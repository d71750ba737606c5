package net.beltaza.crates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.item.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One possible reward of a crate.
 */
public final class Reward {

    private final String id;
    private final String displayName;
    private final int slot;
    private final boolean enabled;
    private final String permission;
    /** How often one player may ever pick this; negative means unlimited. */
    private final int maxPerPlayer;
    private final double weight;

    private final List<ItemStack> items;
    private final double money;
    private final long points;
    private final List<String> commands;
    private final List<String> messages;
    private final String broadcast;

    private ConfigurationSection displaySection;
    /** When set, the reward's display item is added to the real rewards if it has no items of its own. */
    private final boolean giveDisplayItem;

    private ItemStack display;
    /** The display item without the appended lore lines. */
    private ItemStack plainDisplay;

    private Reward(String id, String displayName, int slot, boolean enabled, String permission,
                   int maxPerPlayer, double weight, List<ItemStack> items, double money,
                   long points, List<String> commands, List<String> messages, String broadcast,
                   ConfigurationSection displaySection, boolean giveDisplayItem) {
        this.id = id;
        this.displayName = displayName;
        this.slot = slot;
        this.enabled = enabled;
        this.permission = permission;
        this.maxPerPlayer = maxPerPlayer;
        this.weight = weight;
        this.items = items;
        this.money = money;
        this.points = points;
        this.commands = commands;
        this.messages = messages;
        this.broadcast = broadcast;
        this.displaySection = displaySection;
        this.giveDisplayItem = giveDisplayItem;
    }

    /**
     * Parses a reward without building its display items yet.
     * The finished display items are built later, in {@link #buildDisplay}.
     *
     * @return the reward, or {@code null} when it has no display section
     */
    public static Reward parse(ConfigurationSection section, String crateId, Logger logger) {
        String id = section.getName();

        // A reward with nothing to show is useless, so it gets skipped loudly.
        ConfigurationSection display = section.getConfigurationSection("display");
        // A string "material" key lets the reward section itself serve as the display section, so
        // a simple reward needs no nested "display" block.
        if (display == null && section.isString("material")) {
            display = section;
        }
        if (display == null) {
            logger.warning("Crate '" + crateId + "': reward '" + id
                    + "' has no display section and cannot be shown in the menu. Skipped.");
            return null;
        }

        List<ItemStack> items = Items.readList(section, "items", logger);
        // Negative money or points in the file are clamped to 0 rather than rejected, so a bad
        // value pays nothing instead of failing the reward.
        double money = Math.max(0, section.getDouble("money", 0));
        long points = Math.max(0, section.getLong("points", 0));
        List<String> commands = new ArrayList<>(section.getStringList("commands"));

        // The default is true only when the section has no "items" key, no money, no points and no
        // commands. An "items" key that is present but reads as empty still turns the default off,
        // and an explicit value in the file always wins.
        boolean giveDisplayItem = section.getBoolean("give-display-item",
                !section.contains("items") && money <= 0 && points <= 0 && commands.isEmpty());

        return new Reward(
                id,
                display.getString("name", id),
                section.getInt("slot", -1),
                section.getBoolean("enabled", true),
                section.getString("permission", ""),
                section.getInt("max-per-player", -1),
                Math.max(0, section.getDouble("weight", 1.0D)),
                items,
                money,
                points,
                commands,
                new ArrayList<>(section.getStringList("messages")),
                section.getString("broadcast", ""),
                display,
                giveDisplayItem
        );
    }

    /**
     * Turns the parsed display settings into final ItemStacks.
     */
    void buildDisplay(List<String> loreTemplate, Map<String, String> placeholders, Logger logger) {
        // This works on a copy so the caller's shared placeholder map never receives this reward's
        // keys.
        Map<String, String> vars = new HashMap<>(placeholders);
        vars.put("reward", displayName);
        vars.put("reward_id", id);

        ItemStack display = Items.read(displaySection, logger, vars);
        // An unreadable display still leaves an item in the menu slot.
        if (display == null) {
            display = new ItemStack(Material.BARRIER);
        }

        // The confirmation page must show the reward untouched, so it keeps a
        // plain copy before the extra lore lines are added.
        plainDisplay = display.clone();
        Lore.append(display, loreTemplate, vars);
        this.display = display;
        // Everything read from the section is now final.
        this.displaySection = null;

        // The handed-out item is cloned from the plain copy, so it carries no appended lore. It is
        // taken before the display-only marking below, and that marking touches only plainDisplay
        // itself.
        if (giveDisplayItem && items.isEmpty()) {
            items.add(plainDisplay.clone());
        }
        // Both copies are only ever shown, never handed out.
        Menu.displayOnly(plainDisplay);
        Menu.displayOnly(display);
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** The configured slot, or -1 when none is set. */
    public int slot() {
        return slot;
    }

    public boolean enabled() {
        return enabled;
    }

    public String permission() {
        return permission;
    }

    public int maxPerPlayer() {
        return maxPerPlayer;
    }

    public double weight() {
        return weight;
    }

    /**
     * What the player sees on the confirmation page: the reward exactly as it
     * looks, without the appended lore lines.
     */
    public ItemStack confirmItem() {
        // Before buildDisplay runs, both fields are null and a barrier is returned. Clones keep
        // callers from changing the stored stacks.
        ItemStack source = plainDisplay != null ? plainDisplay : display;
        return source == null ? new ItemStack(Material.BARRIER) : source.clone();
    }

    /** The display item with the configured lore lines, as drawn in the menu. */
    public ItemStack menuItem() {
        return display == null ? new ItemStack(Material.BARRIER) : display.clone();
    }

    /** The items the player actually receives. */
    public List<ItemStack> items() {
        return Collections.unmodifiableList(items);
    }

    /** Whether receiving this reward needs a free inventory slot at all. */
    public boolean needsRoom() {
        // Money and points alone never need room. Any items or any commands do.
        return !items.isEmpty() || !commands.isEmpty();
    }

    public double money() {
        return money;
    }

    public long points() {
        return points;
    }

    public List<String> commands() {
        return Collections.unmodifiableList(commands);
    }

    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    public String broadcast() {
        return broadcast;
    }
}
