// Stand-in for Minecraft 1.20.1's BlockableEventLoop: tasks queued from any thread and run by the
// host's tick on the main thread; refused once the loop has stopped.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

public abstract class BlockableEventLoop {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;

    /**
     * Always queues; Minecraft runs the task at once on its own thread.
     */
    public void execute(Runnable task) {
        if (stopped) throw new RejectedExecutionException("stopped");
        tasks.add(task);
    }

    /** Host side: runs the queued tasks, as the game does between ticks. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
