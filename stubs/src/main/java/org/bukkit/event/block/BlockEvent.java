/* Stand-in for the Bukkit API, written for SKCrates: an event about a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event of one block. */
public abstract class BlockEvent extends Event {

    protected Block block;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    public final Block getBlock() {
        return block;
    }
}
