package net.beltaza.crates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.crates.lib.gui.Menu;
import net.beltaza.crates.lib.gui.MenuConfig;
import net.beltaza.crates.lib.platform.Scheduler;
import net.beltaza.crates.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * The spinning menu that plays while a crate is opened.
 *
 * <p>A shuffled strip of the crate's enabled rewards scrolls through
 * {@link MenuAssets#contentSlots()}, one step per turn, with the delay between turns easing from
 * {@code start-period-ticks} to {@code end-period-ticks}.
 *
 * <p>The pre-rolled winner is placed at the start of the strip, and the spin is scheduled to stop
 * exactly when it sits under the centre slot - so what lands on screen matches what is delivered.
 * After {@code hold-ticks} the winner is handed over. Clicking is ignored.
 */
public final class RollMenu extends Menu implements CrateView {

    private final CratesPlugin module;
    private final MenuAssets assets;
    private final MenuConfig config;
    private final String crateId;
    private final Crate crate;
    private final Reward winner;
    private final Location anchor;

    /** The scrolling strip, built once so the spin indexes a stable shuffle. */
    private final List<Reward> strip = new ArrayList<>();
    /** The reel slots from the menu config. */
    private final List<Integer> track;
    /** Which of {@link #track}'s slots the winner sits under when the spin settles. */
    private final int centreIndex;

    private Scheduler.Task task;
    private int step;
    private boolean finished;

    /** Rough spin length, from {@code roll.duration-ticks} in {@code menu-roll.yml}. */
    private final int durationTicks;
    /** Ticks between turns at the start, easing quadratically to {@link #endPeriod}. */
    private final int startPeriod;
    private final int endPeriod;
    /** Ticks the winner is held once the spin settles, before delivery. */
    private final int holdTicks;

    /** The step the spin starts on, and the one it settles on. */
    private int startStep;
    private int endStep;

    public RollMenu(Player viewer, CratesPlugin module, Crate crate, Reward winner, Location anchor) {
        super(viewer);
        this.module = module;
        this.crate = crate;
        this.crateId = crate.id();
        this.winner = winner;
        this.anchor = anchor;
        this.assets = module.rollMenuAssets();
        this.config = assets.config();
        this.track = assets.contentSlots();
        // For 9 slots the winner settles under index 4; for 8 slots, also index 4, just right of
        // the middle.
        this.centreIndex = track.isEmpty() ? 0 : track.size() / 2;

        ConfigurationSection roll = assets.yaml().getConfigurationSection("roll");
        // Missing keys fall back to their defaults. The clamps keep the duration at 10 or more,
        // the start period at 1 or more, the end period no shorter than the start period, and the
        // hold non-negative.
        this.durationTicks = roll == null ? 50 : Math.max(10, roll.getInt("duration-ticks", 50));
        this.startPeriod = roll == null ? 1 : Math.max(1, roll.getInt("start-period-ticks", 1));
        this.endPeriod = roll == null ? 7 : Math.max(startPeriod, roll.getInt("end-period-ticks", 7));
        this.holdTicks = roll == null ? 25 : Math.max(0, roll.getInt("hold-ticks", 25));

        buildStrip();
    }

    @Override
    public String crateId() {
        return crateId;
    }

    /**
     * Shuffles the enabled rewards (or just the winner, if none is enabled) into a strip of at
     * least twelve items and at least two more than the track, puts the winner at its start and
     * picks a random starting step.
     */
    private void buildStrip() {
        List<Reward> pool = new ArrayList<>();
        for (Reward reward : crate.rewards()) {
            if (reward.enabled()) {
                pool.add(reward);
            }
        }
        if (pool.isEmpty()) {
            pool.add(winner);
        }
        Collections.shuffle(pool, module.random());
        // The whole pool is appended each pass, so the strip can overshoot: a pool of 5 with a
        // need of 12 gives 15.
        int need = Math.max(track.size() + 2, 12);
        while (strip.size() < need) {
            strip.addAll(pool);
        }
        // The winner overwrites index 0. It can still appear at other indices through the pool.
        strip.set(0, winner);
        // The pool always holds at least the winner, so the strip is never empty here.
        step = strip.isEmpty() ? 0 : module.random().nextInt(strip.size());
    }

    @Override
    protected String title() {
        return Text.apply(crate.titleOverride().isEmpty() ? config.title() : crate.titleOverride(),
                placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> placeholders() {
        Map<String, String> values = new HashMap<>(crate.placeholders());
        values.put("keys", String.valueOf(module.keysOf(viewer, crate)));
        values.put("reward", winner.displayName());
        return values;
    }

    @Override
    protected void draw() {
        config.render(getInventory(), placeholders(), assets.contentSymbol());
        drawTrack();
    }

    /** Writes the slice of the strip that is currently on the track. */
    private void drawTrack() {
        if (strip.isEmpty()) {
            return;
        }
        for (int i = 0; i < track.size(); i++) {
            // floorMod wraps the window around the strip, so the reel loops endlessly.
            Reward reward = strip.get(Math.floorMod(step + i, strip.size()));
            getInventory().setItem(track.get(i), reward.menuItem());
        }
    }

    /** Kicks off the animation, settling on the winner, then holding it for {@code holdTicks}. */
    public void start() {
        if (track.isEmpty()) {
            // Nothing to animate: hand the reward over at once.
            module.getLogger().warning("menu-roll.yml has no content slots ('#') - the reward is "
                    + "handed over without an animation.");
            finish();
            return;
        }
        int distance = strip.size();
        // At least two passes over the track (and 16 turns), or enough turns to fill the duration
        // at the slowest period.
        int turns = Math.max(Math.max(track.size() * 2, 16), durationTicks / Math.max(1, endPeriod));
        this.startStep = step;
        this.endStep = step + turns;
        // Advance until the winner lands on the centre reel.
        while (Math.floorMod(endStep + centreIndex, distance) != 0) {
            endStep++;
        }
        schedule(startPeriod);
    }

    private void schedule(long delayTicks) {
        // On Folia each turn has to run on the thread owning the anchor's region, so hop there.
        task = Scheduler.later(module, () -> hop(this::tick), delayTicks);
    }

    private void hop(Runnable runnable) {
        if (Scheduler.folia()) {
            Scheduler.atLocation(module, anchor, runnable);
        } else {
            runnable.run();
        }
    }

    private void tick() {
        if (finished) {
            return;
        }
        if (!viewer.isOnline()) {
            abort();
            return;
        }
        step++;
        drawTrack();
        viewer.updateInventory();
        module.rollStepSound(viewer);
        // The win sound plays once, then delivery waits at least one tick even when hold-ticks is
        // 0.
        if (step >= endStep) {
            module.rollWinSound(viewer);
            task = Scheduler.later(module, () -> hop(this::finish), Math.max(1, holdTicks));
            return;
        }
        // Quadratic ease from startPeriod to endPeriod, so the last turns slow to a stop.
        double progress = (step - startStep) / (double) Math.max(1, endStep - startStep);
        // Example: with a start of 1, an end of 7 and progress 0.5, the period is 1 + round(6 ×
        // 0.25) = 3 ticks.
        long period = startPeriod + Math.round((endPeriod - startPeriod) * progress * progress);
        schedule(Math.max(1, period));
    }

    /** The viewer went offline mid-spin: their keys come back. */
    private synchronized void abort() {
        // The finished flag makes abort, finish and finishNow mutually exclusive, so keys are
        // refunded or the reward delivered at most once.
        if (finished) {
            return;
        }
        finished = true;
        cancel();
        module.refundKeys(viewer, crate);
    }

    private synchronized void finish() {
        if (finished) {
            return;
        }
        finished = true;
        cancel();
        // The viewer may log off during the hold, after the last tick checked.
        if (!viewer.isOnline()) {
            module.refundKeys(viewer, crate);
            return;
        }
        module.deliverRolled(viewer, crate, winner);
    }

    private void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Skips the remainder of the spin and hands over the prize, or refunds the keys if the viewer
     * is offline.
     */
    public synchronized void finishNow() {
        if (finished) {
            return;
        }
        // Setting finished also turns any tick or finish already queued on another thread into a
        // no-op.
        cancel();
        finished = true;
        if (viewer.isOnline()) {
            module.deliverRolled(viewer, crate, winner);
        } else {
            module.refundKeys(viewer, crate);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks do nothing while the spin runs.
    }

    /** Reports the close to the plugin. */
    @Override
    protected void onClose(InventoryCloseEvent event) {
        // This only reports the close; the spin task is not cancelled here.
        module.onMenuClosed(viewer, crateId);
    }
}
