/* Stand-in for the Bukkit API, written for SKCrates: an event about a player. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event of one player. */
public abstract class PlayerEvent extends Event {

    protected Player player;

    protected PlayerEvent(Player who) {
        player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
