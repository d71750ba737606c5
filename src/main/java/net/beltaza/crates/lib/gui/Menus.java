package net.beltaza.crates.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Operations over the menus players have open.
 */
public final class Menus {

    private Menus() {
    }

    /** Closes the view of every online player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> matches) {
        // A copy, as closing runs close handlers that may change who is online.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (!matches.test(player.getOpenInventory().getTopInventory().getHolder())) {
                continue;
            }
            // On Folia a player's inventory belongs to the player's region; a disabled plugin
            // can schedule nothing, so then it is closed here.
            if (Scheduler.folia() && plugin.isEnabled()) {
                Scheduler.atEntity(plugin, player, player::closeInventory);
            } else {
                player.closeInventory();
            }
        }
    }
}
