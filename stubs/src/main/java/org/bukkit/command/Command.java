/* Stand-in for the Bukkit API, written for SKCrates: a command known to the server. */
package org.bukkit.command;

import java.util.List;

/** A command known to the server, with its usage and the permission it needs. */
public abstract class Command {

    private final String name;
    private String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getUsage() { return usage; }
    public void setUsage(String text) { usage = text == null ? "" : text; }
    public void setPermission(String node) { permission = node; }
    public void setPermissionMessage(String text) { permissionMessage = text; }

    /** True when the sender may use the command; otherwise tells them so. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    public boolean testPermissionSilent(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) {
            if (sender.hasPermission(node)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
