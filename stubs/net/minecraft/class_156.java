// Stand-in for Minecraft's Util: a real background executor, and the operating system that opens folders.
package net.minecraft;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final Executor IO_WORKER = task -> {
        RUNNING.incrementAndGet();
        WORKERS.execute(() -> {
            try {
                task.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    };
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    public static Executor method_27958() {
        return IO_WORKER;
    }

    /** Whether a background task is still running. */
    public static boolean busy() {
        return RUNNING.get() > 0;
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        /**
         * Only records a chat line, where the game asks the operating system to open the folder.
         */
        public void method_60932(Path path) {
            class_310.method_1551().say("Opened folder " + path);
        }
    }
}
