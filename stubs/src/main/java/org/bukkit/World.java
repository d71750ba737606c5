/* Stand-in for the Bukkit API, written for SKCrates: a world of blocks and entities. */
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world: blocks by position, entities, particles. */
public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> init);

    Item dropItem(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ);
}
