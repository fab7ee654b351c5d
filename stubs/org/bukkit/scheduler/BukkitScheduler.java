// Stand-in for the Bukkit API: a scheduler counted in ticks and driven by the console. Sync and async
// tasks both run on the console's thread at their tick; a delay below one tick means the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final Consumer<String> log;
    private long currentTick;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public BukkitScheduler(Consumer<String> log) {
        this.log = log;
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, which is not an IllegalStateException,
        // so a catch written for one misses the other.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below zero gives a task that repeats every tick here, while Bukkit runs such a
        // task once; a period of 0 becomes 1 in both.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Advances one tick and runs every task due at it, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun != currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancel();
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                log.accept("Plugin " + task.plugin.getName() + " generated an exception while executing a task: " + e);
                e.printStackTrace();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
