/* Stand-in for the Bukkit API, written for SKCrates: runs a command. */
package org.bukkit.command;

/** Runs a plugin's command; false shows the command's usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
