/* Stand-in for the Bukkit API, written for SKCrates: a scheduled task. */
package org.bukkit.scheduler;

/** A task waiting for its tick, or repeating. */
public interface BukkitTask {

    void cancel();
}
