/* Stand-in for the Bukkit API, written for SKCrates: completes a command's arguments. */
package org.bukkit.command;

import java.util.List;

/** Suggests the next argument of a command; null lets the server suggest player names. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
