/* Stand-in for the Bukkit API, written for SKCrates: a block with a lid. */
package org.bukkit.block;

/** Chests, barrels, shulker boxes and ender chests: a lid that opens and closes. */
public interface Lidded {

    void open();

    void close();
}
