/*
 * Opens the lids of a crate's blocks while at least one player is viewing it, and closes them when
 * the last one leaves. Each player holds at most one crate id in holding, and viewers counts the
 * holders of each crate id. Acquire and release therefore have to pair up to keep the count right.
 */
package net.beltaza.crates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Player;

public final class LidAnimator {

  private final CratesPlugin module;
  private final Map<String, Integer> viewers = new HashMap<>();
  private final Map<UUID, String> holding = new HashMap<>();

  public LidAnimator(CratesPlugin module) {
    this.module = module;
  }

  public void acquire(Player viewer, Crate crate) {
    String held = holding.get(viewer.getUniqueId());
    if (crate.id().equals(held)) {
      return;
    }
    if (held != null) {
      releaseCrate(held);
    }
    holding.put(viewer.getUniqueId(), crate.id());
    // merge returns the new count, so only the first viewer opens the lids. A second viewer takes
    // the count from 1 to 2 without touching the blocks.
    if (viewers.merge(crate.id(), 1, Integer::sum) == 1) {
      setLids(crate, true);
    }
  }

  public void release(Player viewer) {
    String crate = holding.remove(viewer.getUniqueId());
    if (crate != null) {
      releaseCrate(crate);
    }
  }

  public void releaseIfLeft(Player viewer, String crateId) {
    // Nothing is released while the viewer's top inventory is still a view of this same crate.
    if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof CrateView view
        && crateId.equals(view.crateId())) {
      return;
    }
    String held = holding.get(viewer.getUniqueId());
    if (held != null && held.equals(crateId)) {
      holding.remove(viewer.getUniqueId());
      releaseCrate(crateId);
    }
  }

  private void releaseCrate(String crateId) {
    // A count at or below zero removes the entry, and the lids close if the crate still exists.
    Integer left = viewers.merge(crateId, -1, Integer::sum);
    if (left != null && left <= 0) {
      viewers.remove(crateId);
      Crate crate = module.crates().get(crateId);
      if (crate != null) {
        setLids(crate, false);
      }
    }
  }

  public void closeAll() {
    for (String id : viewers.keySet()) {
      Crate crate = module.crates().get(id);
      if (crate != null) {
        setLids(crate, false);
      }
    }
    viewers.clear();
    holding.clear();
  }

  private void setLids(Crate crate, boolean open) {
    if (!crate.lidAnimation() || !module.lidAnimationEnabled()) {
      return;
    }
    for (BlockPos pos : crate.blocks()) {
      Location centre = pos.centre();
      // Blocks in unloaded chunks are skipped, and each lid change runs in a task at the block's
      // location.
      if (centre == null || centre.getWorld() == null
          || !centre.getWorld().isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
        continue;
      }
      Scheduler.atLocation(module, centre, () -> switchLid(pos, open));
    }
  }

  private void switchLid(BlockPos pos, boolean open) {
    Block block = pos.block();
    if (block == null) {
      return;
    }
    if (block.getState() instanceof Lidded lidded) {
      if (open) {
        lidded.open();
      } else {
        lidded.close();
      }
    }
  }
}
