/* Stand-in for the PlaceholderAPI plugin, written for SKCrates: its expansions and the filling of texts. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named PlaceholderAPI: keeps one expansion per identifier and fills placeholders. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Adds the expansion unless one of the same identifier is registered. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.putIfAbsent(id, expansion) != null) return false;
        getLogger().info("Successfully registered expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** Replaces each {@code %identifier_params%} whose expansion gives a value; others stay as written. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String inner = m.group(1);
            int split = inner.indexOf('_');
            PlaceholderExpansion expansion = split <= 0 ? null : expansions.get(inner.substring(0, split).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, inner.substring(split + 1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
