/* Stand-in for the Bukkit API, written for SKCrates: a command known to the server. */
package org.bukkit.command;

/** A command known to the server, with its usage. */
public abstract class Command {

    private final String name;
    private String usage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public String getUsage() { return usage; }
    public void setUsage(String text) { usage = text; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
