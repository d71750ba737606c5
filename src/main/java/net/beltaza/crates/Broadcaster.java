/*
 * Announces a crate win to every online player, using the "announce" section of the plugin
 * settings. A chat line comes from the caller or, failing that, from the config. An action bar,
 * title and subtitle come only from the config. Each player's share is scheduled on that player
 * through Scheduler.atEntity, with placeholders filled in per message.
 */
package net.beltaza.crates;

import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.platform.Scheduler;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The server-wide "just won X!" announcement. */
public final class Broadcaster {

    private final CratesPlugin module;

    public Broadcaster(CratesPlugin module) {
        this.module = module;
    }

    public void announce(String chat, Map<String, String> placeholders) {
        ConfigurationSection announce = module.settings().getConfigurationSection("announce");
        if (announce == null || !announce.getBoolean("enabled", true)) return;
        // With announce-every-reward off, nothing is sent unless the caller passes chat text. With
        // it on, an empty chat falls back to the configured chat line.
        if (!announce.getBoolean("announce-every-reward", false)
                && (chat == null || chat.isEmpty())) return;

        String message = (chat == null || chat.isEmpty()) ? announce.getString("chat", "") : chat;
        String actionBar = announce.getString("actionbar", "");
        String title = announce.getString("title", "");
        String subtitle = announce.getString("subtitle", "");
        int fadeIn = announce.getInt("title-fade-in-ticks", 10);
        int stay = announce.getInt("title-stay-ticks", 40);
        int fadeOut = announce.getInt("title-fade-out-ticks", 10);

        // Loops over a copy of the online players taken at call time.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(module, player, () -> {
                if (!message.isEmpty()) player.sendMessage(Text.chat(Text.apply(message, placeholders)));
                if (!actionBar.isEmpty()) Text.actionBar(player, Text.apply(actionBar, placeholders));
                // Either part alone is enough to send a title; the empty part goes out as empty
                // text.
                if (!title.isEmpty() || !subtitle.isEmpty()) {
                    player.sendTitle(Text.chat(Text.apply(title, placeholders)),
                            Text.chat(Text.apply(subtitle, placeholders)), fadeIn, stay, fadeOut);
                }
            });
        }
    }
}
