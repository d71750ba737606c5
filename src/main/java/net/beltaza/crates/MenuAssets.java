package net.beltaza.crates;

import java.util.List;
import java.util.logging.Logger;

import net.beltaza.crates.lib.config.ConfigFile;
import net.beltaza.crates.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Layout, slots and items of one crate menu, loaded from its file. */
public final class MenuAssets {

    private final YamlConfiguration yaml;
    private final MenuConfig config;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    private MenuAssets(YamlConfiguration yaml,  MenuConfig config,
                        char contentSymbol, List<Integer> contentSlots) {
        this.yaml = yaml;
        this.config = config;
        this.contentSymbol = contentSymbol;
        this.contentSlots = contentSlots;
    }

    /** Loads the menu from the named file. */
    public static MenuAssets load(Plugin plugin, String name) {
        ConfigFile file = new ConfigFile(plugin, name).load(true, "items");
        // A whole file serves as both the section read from and the context kept.
        return of(file.yaml(), file.yaml(), plugin.getLogger());
    }

    /**
     * Reads a menu from a section of an existing file; null when the section
     * has no {@code menu} part.
     */
    public static MenuAssets from(ConfigurationSection section,
                                   YamlConfiguration context, Logger logger) {
        // A section without a menu part yields null rather than an empty menu.
        if (section == null || !section.isConfigurationSection("menu")) { return null; }
        return of(section, context, logger);
    }

    private static MenuAssets of(ConfigurationSection section,
                                  YamlConfiguration context, Logger logger) {
        MenuConfig config = MenuConfig.load(section, "menu.layout", logger);
        String symbol = section.getString("menu.content-symbol", "#");
        // Only the first character counts. A missing or empty value falls back to '#', and "ab"
        // gives 'a'.
        char contentSymbol = symbol == null || symbol.isEmpty() ? '#' : symbol.charAt(0);
        return new MenuAssets(context, config, contentSymbol, config.layout().slotsOf(contentSymbol));
    }

    /** The file behind these assets, for reading the extra sections. */
    public YamlConfiguration yaml() { return yaml; }

    public MenuConfig config() { return config; }

    public char contentSymbol() { return contentSymbol; }

    public List<Integer> contentSlots() { return contentSlots; }

    /**
     * Never below 1, so pageCount never divides by zero when the layout has no content slots.
     */
    public int perPage() { return Math.max(1, contentSlots.size()); }

    /** The number of pages needed to show {@code items} entries, never fewer than one. */
    public int pageCount(int items) {
        // Rounded up. For example, 20 items at 9 per page give ceil(2.22) = 3 pages, and 0 items
        // still give 1.
        return Math.max(1, (int) Math.ceil(items / (double) perPage()));
    }
}
