package net.beltaza.crates.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the main thread through the BukkitScheduler, or on Folia through its region
 * schedulers, which are reached by reflection.
 */
public final class Scheduler {

    /** A scheduled task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = detect();

    private Scheduler() {
    }

    private static boolean detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code run} after {@code delay} ticks and then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable run, long delay, long period) {
        if (FOLIA) {
            // Folia refuses delays and periods below one tick.
            return Folia.task(Folia.call(Folia.GLOBAL_RATE, Folia.global(), plugin, Folia.consumer(run),
                    Math.max(1, delay), Math.max(1, period)));
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, run, delay, period);
        return task::cancel;
    }

    /** Runs {@code run} once after {@code delay} ticks. */
    public static Task later(Plugin plugin, Runnable run, long delay) {
        if (FOLIA) {
            return Folia.task(Folia.call(Folia.GLOBAL_DELAYED, Folia.global(), plugin, Folia.consumer(run),
                    Math.max(1, delay)));
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, run, delay);
        return task::cancel;
    }

    /** Runs {@code run} on the thread that owns the entity (the next tick off Folia). */
    public static void atEntity(Plugin plugin, Entity entity, Runnable run) {
        if (now(plugin, run)) {
            return;
        }
        if (FOLIA) {
            Object scheduler = Folia.call(Folia.ENTITY_SCHEDULER, entity);
            Folia.call(Folia.ENTITY_RUN, scheduler, plugin, Folia.consumer(run), null);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, run);
    }

    /** Runs {@code run} on the thread that owns the location's region (the next tick off Folia). */
    public static void atLocation(Plugin plugin, Location location, Runnable run) {
        if (now(plugin, run)) {
            return;
        }
        if (FOLIA) {
            Object scheduler = Folia.call(Folia.REGION_SCHEDULER, null);
            Folia.call(Folia.REGION_RUN, scheduler, plugin, location, Folia.consumer(run));
            return;
        }
        Bukkit.getScheduler().runTask(plugin, run);
    }

    /** Runs {@code run} on the global region (the next tick off Folia). */
    public static void global(Plugin plugin, Runnable run) {
        if (now(plugin, run)) {
            return;
        }
        if (FOLIA) {
            Folia.call(Folia.GLOBAL_RUN, Folia.global(), plugin, Folia.consumer(run));
            return;
        }
        Bukkit.getScheduler().runTask(plugin, run);
    }

    /**
     * A disabled plugin may schedule nothing, yet its shutdown still delivers rewards, so then the
     * work runs at once.
     */
    private static boolean now(Plugin plugin, Runnable run) {
        if (plugin.isEnabled()) {
            return false;
        }
        run.run();
        return true;
    }

    /** Folia's schedulers; this class is only loaded on Folia. */
    private static final class Folia {

        private static final String PACKAGE = "io.papermc.paper.threadedregions.scheduler.";

        static final Method GLOBAL_SCHEDULER;
        static final Method REGION_SCHEDULER;
        static final Method ENTITY_SCHEDULER;
        static final Method GLOBAL_RUN;
        static final Method GLOBAL_DELAYED;
        static final Method GLOBAL_RATE;
        static final Method REGION_RUN;
        static final Method ENTITY_RUN;
        static final Method CANCEL;

        static {
            try {
                Class<?> global = Class.forName(PACKAGE + "GlobalRegionScheduler");
                Class<?> region = Class.forName(PACKAGE + "RegionScheduler");
                Class<?> entity = Class.forName(PACKAGE + "EntityScheduler");
                GLOBAL_SCHEDULER = Bukkit.class.getMethod("getGlobalRegionScheduler");
                REGION_SCHEDULER = Bukkit.class.getMethod("getRegionScheduler");
                ENTITY_SCHEDULER = Entity.class.getMethod("getScheduler");
                GLOBAL_RUN = global.getMethod("run", Plugin.class, Consumer.class);
                GLOBAL_DELAYED = global.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                GLOBAL_RATE = global.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
                REGION_RUN = region.getMethod("run", Plugin.class, Location.class, Consumer.class);
                ENTITY_RUN = entity.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                CANCEL = Class.forName(PACKAGE + "ScheduledTask").getMethod("cancel");
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        static Object global() {
            return call(GLOBAL_SCHEDULER, null);
        }

        static Consumer<Object> consumer(Runnable run) {
            return scheduled -> run.run();
        }

        static Object call(Method method, Object target, Object... args) {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static Task task(Object scheduled) {
            return () -> call(CANCEL, scheduled);
        }
    }
}
