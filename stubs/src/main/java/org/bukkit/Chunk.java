/* Stand-in for the Bukkit API, written for SKCrates: a 16x16 column of a world. */
package org.bukkit;

import org.bukkit.entity.Entity;

/** A chunk; in the stand-in every chunk is loaded. */
public interface Chunk {

    int getX();

    int getZ();

    Entity[] getEntities();
}
