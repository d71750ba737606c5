/* Stand-in for the Bukkit API, written for SKCrates: one block of a world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block position in a world with what stands there. */
public interface Block {

    Material getType();

    BlockData getBlockData();

    /** A snapshot of the block's state; chests, barrels and the like are {@link Lidded}. */
    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
