/* Stand-in for a Bukkit server, written for SKCrates: the tick scheduler. */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run only when the server ticks, and the server ticks only when told to, so runs are
 * repeatable. A task scheduled with a delay below one runs on the next tick, as in Bukkit.
 */
public final class StubScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** A scheduled task. */
    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.id = nextId++;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            synchronized (StubScheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    /** The plugin's tasks still scheduled, repeating ones included. */
    public synchronized long scheduled(Plugin plugin) {
        return tasks.stream().filter(t -> t.owner == plugin).count();
    }

    /** Runs one tick: every task that is due, in the order it fell due. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(t -> t.nextRun <= currentTick)
                    .sorted(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id)).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled) continue;
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else task.cancel();
            }
            try {
                task.body.run();
            } catch (Throwable error) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getDescription().getFullName() + " generated an exception", error);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        List.copyOf(tasks).stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}
