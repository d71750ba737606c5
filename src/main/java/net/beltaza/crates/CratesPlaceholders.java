/*
 * Answers PlaceholderAPI requests under the skcrates identifier from the crate registry and the
 * stored player data. onRequest lowercases the parameter and answers crates, keys_total and
 * opens_total first. Any other key is split at its first underscore into a family and a crate id.
 * Player values count as zero when no data is stored, and keys it does not recognize return null.
 */
package net.beltaza.crates;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.crates.lib.text.Text;

import org.bukkit.OfflinePlayer;

/**
 * Platzhalter unter dem Identifier skcrates.
 */
final class CratesPlaceholders extends PlaceholderExpansion {

    private final CratesPlugin plugin;

    private CratesPlaceholders(CratesPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(CratesPlugin plugin) {
        return new CratesPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skcrates";
    }

    @Override
    public String getAuthor() {
        return "Example Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        String key = params.toLowerCase(Locale.ROOT);
        // find only reads the map and never creates an entry, so requests for a null or unseen
        // player leave the store unchanged.
        CrateData data = offline == null ? null : plugin.store().find(offline.getUniqueId());

        // Werte ohne Crate-Id
        if (key.equals("crates")) {
            return String.valueOf(plugin.crates().all().size());
        }
        if (key.equals("keys_total")) {
            return String.valueOf(data == null ? 0 : data.totalKeys());
        }
        if (key.equals("opens_total")) {
            return String.valueOf(data == null ? 0 : data.totalOpens());
        }

        // keys_<id>, opens_<id>, cooldown_<id>, rewards_<id>, name_<id>, mode_<id>
        int split = key.indexOf('_');
        // A value of -1 means there is no underscore, and 0 means the key starts with one, so both
        // are rejected. "keys_vote" splits into family "keys" and id "vote", and because the first
        // underscore is used, "opens_daily_vote" gets the id "daily_vote".
        if (split <= 0) {
            return null;
        }
        String family = key.substring(0, split);
        String crateId = key.substring(split + 1);

        switch (family) {
            case "keys" -> {
                Crate crate = plugin.crates().get(crateId);
                // Keys are counted under the crate's key id. When no crate has this id, the raw id
                // from the request is used as the key id.
                String keyId = crate != null ? crate.keyId() : crateId;
                return String.valueOf(data == null ? 0 : data.keys(keyId));
            }
            case "opens" -> {
                return String.valueOf(data == null ? 0 : data.opens(crateId));
            }
            case "cooldown" -> {
                long millis = data == null ? 0L : data.cooldown(crateId);
                // Without stored data the cooldown is 0 milliseconds, which is still passed
                // through formatDuration.
                return plugin.formatDuration(millis);
            }
            case "rewards" -> {
                Crate crate = plugin.crates().get(crateId);
                return crate == null ? "0" : String.valueOf(crate.rewards().size());
            }
            case "name" -> {
                Crate crate = plugin.crates().get(crateId);
                // name and mode return null for an unknown crate, while rewards returns "0".
                return crate == null ? null : Text.chat(crate.displayName());
            }
            case "mode" -> {
                Crate crate = plugin.crates().get(crateId);
                return crate == null ? null : crate.mode().name().toLowerCase(Locale.ROOT);
            }
            default -> {
                return null;
            }
        }
    }
}
