/* Stand-in for the Bukkit API, written for SKCrates: a player leaves. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving the server. */
public class PlayerQuitEvent extends PlayerEvent {

    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }
}
