/* Stand-in for the Bukkit API, written for SKCrates: whoever runs a command. */
package org.bukkit.command;

/** A player or the console: receives messages and holds permissions. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String node);
}
