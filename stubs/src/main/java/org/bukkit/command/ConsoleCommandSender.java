/* Stand-in for the Bukkit API, written for SKCrates: the server console. */
package org.bukkit.command;

/** The console; it holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
