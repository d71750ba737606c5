/* Stand-in for the Bukkit API, written for SKCrates: an online player. */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/** A player on the server. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Plays a sound by its resource key (e.g. {@code block.chest.open}) to this player only. */
    void playSound(Location location, String sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                           double offsetY, double offsetZ, double extra, T data);

    /** The first non-air block within the distance along the player's line of sight, or null. */
    Block getTargetBlockExact(int maxDistance);

    boolean canSee(Player other);

    void updateInventory();

    /** Spigot's additions: chat components. */
    Spigot spigot();

    /** Spigot's part of a player. */
    class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
