/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: block data. */
package org.bukkit.block.data;

import org.bukkit.Material;

/** The data of a block: here only its material. */
public interface BlockData {

    Material getMaterial();
}
