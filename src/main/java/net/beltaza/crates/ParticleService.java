package net.beltaza.crates;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.crates.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Draws the particle effects around placed crates.
 *
 * <p>One repeating task covers every effect in the plugin. Each tick it draws
 * the effects whose interval is due, to the players near them.
 *
 * <p>The task starts when there is something to draw and stops when there
 * is nothing.
 */
public final class ParticleService {

    /** One block of one crate, flattened out for the hot loop. */
    private record Target(String crateId, CrateParticles effect, BlockPos pos) { }

    private final CratesPlugin module;

    /** One entry per block of every crate with active particles. */
    private volatile List<Target> targets = List.of();
    /**
     * Volatile because tick and draw read it outside the lock that update holds.
     */
    private volatile double reach = 24;

    /** The running task, or null while there is nothing to draw. */
    private Scheduler.Task task;
    /** Set once the service is stopped, so the task cannot come back. */
    private boolean stopped;
    private long step;

    /** Crates whose effect already failed, warned about exactly once. */
    private final Set<String> broken = ConcurrentHashMap.newKeySet();

    public ParticleService(CratesPlugin module) {
        this.module = module;
    }

    /** Rebuilds the target list from the current crates and settings. */
    public synchronized void update() {
        // After stop, updates do nothing, so the task is never started again.
        if (stopped) {
            return;
        }

        boolean enabled = module.settings().getBoolean("particles.enabled", true);
        // Clamped to 4..128 blocks. For example, 200 becomes 128 and 1 becomes 4.
        reach = Math.max(4, Math.min(128,
                module.settings().getDouble("particles.view-distance", 24)));

        List<Target> built = new ArrayList<>();
        if (enabled) {
            for (Crate crate : module.crates().all()) {
                CrateParticles effect = crate.particles();
                if (!crate.enabled() || !effect.active()) {
                    continue;
                }
                for (BlockPos pos : crate.blocks()) {
                    built.add(new Target(crate.id(), effect, pos));
                }
            }
        }
        // An immutable snapshot swapped in whole, so tick can iterate it without locking.
        targets = List.copyOf(built);
        // A rebuild gives every effect that failed before another try.
        broken.clear();

        // With nothing to draw the task stops. It starts only if it is not already running.
        if (built.isEmpty()) {
            cancel();
        } else if (task == null) {
            task = Scheduler.timer(module, this::tick, 1, 1);
        }
    }

    /** Stops drawing for good. */
    public synchronized void stop() {
        stopped = true;
        cancel();
        targets = List.of();
    }

    private void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Runs every tick; on Folia each due effect is handed to the region of its block. */
    private void tick() {
        // Counts from 1. The same value is passed to show, so every target sees one step per tick.
        long now = ++step;
        for (Target target : targets) {
            // Draws only on multiples of the interval. For example, an interval of 5 draws on
            // steps 5, 10, 15 and so on.
            if (now % target.effect().interval() != 0 || broken.contains(target.crateId())) {
                continue;
            }
            try {
                BlockPos pos = target.pos();
                World world = Bukkit.getWorld(pos.world());
                // Block to chunk coordinates by shifting: x 17 is chunk 1 and x -1 is chunk -1.
                // Unloaded chunks are skipped and not loaded.
                if (world == null || !world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
                    continue;
                }
                if (Scheduler.folia()) {
                    Location anchor = new Location(world, pos.x(), pos.y(), pos.z());
                    Scheduler.atLocation(module, anchor, () -> draw(target, world, now));
                } else {
                    draw(target, world, now);
                }
            } catch (RuntimeException error) {
                failed(target, error);
            }
        }
    }

    /** On Folia, runs on the region that owns the crate's block. */
    private void draw(Target target, World world, long now) {
        BlockPos pos = target.pos();
        try {
            // The centre of the block, which distances are measured from.
            double cx = pos.x() + 0.5;
            double cy = pos.y() + 0.5;
            double cz = pos.z() + 0.5;
            // Squared distances are compared to avoid a square root. For example, reach 24 gives
            // 576.
            double limit = reach * reach;

            // Folia only lets a region read players it owns, so others are skipped.
            List<Player> viewers = new ArrayList<>(4);
            for (Player player : Bukkit.getOnlinePlayers()) {
                // OWNED is null off Folia, or when the method is absent, and then every player is
                // checked.
                if (OWNED != null && !owned(player)) {
                    continue;
                }
                if (!world.equals(player.getWorld())) {
                    continue;
                }
                Location at = player.getLocation();
                double dx = at.getX() - cx;
                double dy = at.getY() - cy;
                double dz = at.getZ() - cz;
                if (dx * dx + dy * dy + dz * dz <= limit) {
                    viewers.add(player);
                }
            }
            if (viewers.isEmpty()) {
                return;
            }
            target.effect().show(viewers, world, pos.x(), pos.y(), pos.z(), now);
        } catch (RuntimeException error) {
            failed(target, error);
        }
    }

    private void failed(Target target, RuntimeException error) {
        // Set.add is true only the first time, so each crate warns once until update clears the
        // set.
        if (broken.add(target.crateId())) {
            module.getLogger().warning("Crate '" + target.crateId()
                    + "': the particle effect (" + target.effect().typeName()
                    + ") could not be drawn and stays off until the crate is"
                    + " edited or reloaded: " + error);
        }
    }

    /** Null unless the server runs Folia and offers the ownership check. */
    private static final Method OWNED = Scheduler.folia() ? ownedMethod() : null;

    private static Method ownedMethod() {
        try {
            return Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static boolean owned(Player player) {
        try {
            // Anything other than TRUE, and any reflection failure, counts as not owned.
            return Boolean.TRUE.equals(OWNED.invoke(null, player));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
