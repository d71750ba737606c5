/*
 * Keeps one floating text display for each hologram part at each crate block, and refreshes them
 * on a repeating timer. Each refresh walks the enabled crates and builds a key from crate id, part
 * index and block key for every part at a block in a loaded chunk. It then places or updates that
 * display in a task at its location, and removes keys not seen in that pass. The spawned map and
 * orte share these keys. Displays are tagged so sweepOrphans can delete tagged ones this service
 * does not hold.
 */
package net.beltaza.crates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.crates.lib.platform.Scheduler;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

public final class HologramService {

  private final CratesPlugin module;
  private final Map<String, TextDisplay> spawned = new ConcurrentHashMap<>();
  private final Map<String, Location> orte = new ConcurrentHashMap<>();
  private Scheduler.Task refreshTask;
  private boolean enabled = true;
  private boolean shadow;

  public HologramService(CratesPlugin module) {
    this.module = module;
  }

  /**
   * Stops the old timer and its displays first, so calling this again after a settings reload
   * never leaves two timers running.
   */
  public void restart() {
    stop();
    enabled = module.settings().getBoolean("hologram.enabled", true);
    shadow = module.settings().getBoolean("hologram.text-shadow", false);
    if (!enabled) {
      return;
    }
    // Seconds become ticks at 20 per second, with a floor of 40 ticks. The default 10 gives 200
    // ticks, while 1 would give 20 and is raised to 40. The first run waits 20 ticks.
    long period = Math.max(40L,
        module.settings().getInt("hologram.refresh-seconds", 10) * 20L);
    refreshTask = Scheduler.timer(module, this::refresh, 20L, period);
  }

  public void stop() {
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }
    removeAll();
  }

  private void refresh() {
    List<String> seen = new ArrayList<>();
    for (Crate crate : module.crates().all()) {
      if (!crate.enabled() || crate.holograms().isEmpty()) {
        continue;
      }
      Map<String, String> placeholders = crate.placeholders();
      for (BlockPos pos : crate.blocks()) {
        Location centre = pos.centre();
        // Block coordinates are shifted right by 4 to get the chunk, so x = 37 is chunk 2 and x =
        // -1 is chunk -1. Blocks in unloaded chunks are skipped, so their keys go unseen and are
        // removed below.
        if (centre == null || centre.getWorld() == null || !centre.getWorld()
            .isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
          continue;
        }
        int index = 0;
        for (Crate.HologramPart part : crate.holograms()) {
          String uid = crate.id() + "|" + (index++) + "|" + pos.key();
          seen.add(uid);
          place(uid, centre.clone().add(0, part.height(), 0), part.lines(), placeholders);
        }
      }
    }
    for (String uid : List.copyOf(orte.keySet())) {
      if (!seen.contains(uid)) {
        remove(uid);
      }
    }
  }

  private void place(String uid, Location location, List<String> lines,
      Map<String, String> placeholders) {
    String text = render(lines, placeholders);
    // The location is recorded now, outside the task, so the stale-key pass and remove can find
    // the key before the display exists.
    orte.put(uid, location);
    Scheduler.atLocation(module, location, () -> {
      TextDisplay existing = spawned.get(uid);
      // A valid existing display only has its text reset when the text changed. An invalid one is
      // dropped from the map so that spawn, which skips keys already present, can place a new one.
      if (existing != null && existing.isValid()) {
        if (!text.equals(existing.getText())) {
          existing.setText(text);
        }
        return;
      }
      spawned.remove(uid);
      spawn(uid, location, text);
    });
  }

  private void spawn(String uid, Location location, String text) {
    if (spawned.containsKey(uid)) {
      return;
    }
    try {
      // The consumer sets up the entity before it enters the world. The entity is not persistent,
      // so it is not saved with the chunk.
      TextDisplay display = location.getWorld().spawn(location, TextDisplay.class, entity -> {
        entity.setText(text);
        entity.setBillboard(Display.Billboard.CENTER);
        entity.setPersistent(false);
        entity.setSeeThrough(false);
        entity.setShadowed(shadow);
        entity.setDefaultBackground(false);
        entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        entity.setAlignment(TextDisplay.TextAlignment.CENTER);
        entity.addScoreboardTag(TAG);
      });
      spawned.put(uid, display);
    } catch (RuntimeException e) {
      module.getLogger().warning("Could not place the hologram of crate "
          + uid + ": " + e.getMessage());
    }
  }

  private String render(List<String> lines, Map<String, String> placeholders) {
    StringBuilder merged = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      if (i > 0) {
        merged.append('\n');
      }
      merged.append(Text.chat(Text.apply(lines.get(i), placeholders)));
    }
    return merged.toString();
  }

  private void removeAll() {
    for (String uid : List.copyOf(orte.keySet())) {
      remove(uid);
    }
    spawned.clear();
  }

  private void remove(String uid) {
    TextDisplay display = spawned.remove(uid);
    Location location = orte.remove(uid);
    if (display == null || location == null) {
      return;
    }
    // While the plugin is disabled no task can be scheduled, so the display is removed directly,
    // except on Folia where removal is skipped.
    if (!module.isEnabled()) {
      if (!Scheduler.folia() && display.isValid()) {
        display.remove();
      }
      return;
    }
    Scheduler.atLocation(module, location, () -> {
      if (display.isValid()) {
        display.remove();
      }
    });
  }

  public void sweepOrphans() {
    for (World world : Bukkit.getWorlds()) {
      for (Chunk chunk : world.getLoadedChunks()) {
        // The anchor is the middle of the chunk at height 64; for example, chunk x 2 gives block x
        // 40. The task therefore runs where that chunk is handled.
        Location anchor = new Location(world, (chunk.getX() << 4) + 8, 64, (chunk.getZ() << 4) + 8);
        Scheduler.atLocation(module, anchor, () -> {
          for (Entity entity : chunk.getEntities()) {
            if (entity instanceof TextDisplay display
                && entity.getScoreboardTags().contains(TAG)) {
              if (!spawned.containsValue(display)) {
                entity.remove();
              }
            }
          }
        });
      }
    }
  }

  private static final String TAG = "skcrates_hologram";
}
