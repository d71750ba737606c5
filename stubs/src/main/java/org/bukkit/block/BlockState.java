/* Stand-in for the Bukkit API, written for SKCrates: the state of a block. */
package org.bukkit.block;

/** The state of a block, taken when asked for; lidded blocks' states are {@link Lidded}. */
public interface BlockState {
}
