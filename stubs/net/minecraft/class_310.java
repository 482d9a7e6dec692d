// Stand-in for Minecraft's client (MinecraftClient): its task queue, screen, world, renderer, textures and resource packs.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final File field_1697;
    public final class_315 field_1690;
    public final class_757 field_1773;
    /** What a player sees besides the screen: chat lines, folders opened, frames rendered, resources reloaded. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** Client frames run so far. */
    public int frames;
    /** The draw context of the screen being rendered, and where the mouse points. */
    public class_332 drawing;
    public double mouseX = -1.0D;
    public double mouseY = -1.0D;
    public int screensShown;
    private List<String> lastDrawn = List.of();
    final class_327 textRenderer = new class_327();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textures = new class_1060();
    private final class_3283 resourcePacks;
    private final class_1041 window = new class_1041(854, 480);
    private final class_276 framebuffer = new class_276(854, 480);
    private final class_3300 resources = new class_3300() {
    };
    private class_1132 server;
    private class_642 serverEntry;

    public class_310(File runDirectory) {
        instance = this;
        field_1697 = runDirectory;
        field_1690 = new class_315(runDirectory.toPath().resolve("options.txt"));
        resourcePacks = new class_3283(method_1479());
        field_1773 = new class_757(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_63588(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            // Screens get half of the 854 by 480 window, 427 by 240, as at a fixed GUI scale of 2,
            // where the game derives the size from the chosen scale.
            screen.init(this, window.method_4489() / 2, window.method_4506() / 2);
            screen.method_49589();
        }
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_3300 method_1478() {
        return resources;
    }

    public Path method_1479() {
        return field_1697.toPath().resolve("resourcepacks");
    }

    public class_3283 method_1520() {
        return resourcePacks;
    }

    public CompletableFuture<Void> method_1521() {
        // Only records the enabled pack ids and completes at once, where the game reloads
        // resources in the background and completes the future later.
        say("Resources reloaded with packs " + resourcePacks.method_14444().stream().map(class_3288::method_14463).toList());
        return CompletableFuture.completedFuture(null);
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1542() {
        return server != null;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    /** Enters the overworld of a singleplayer world (server) or of a multiplayer server (serverEntry), closing the screen. */
    public void join(class_1132 server, class_642 serverEntry) {
        method_1507(null);
        this.server = server;
        this.serverEntry = serverEntry;
        field_1687 = new class_638("minecraft:overworld");
        field_1724 = new class_746(this);
    }

    public void leave() {
        server = null;
        serverEntry = null;
        field_1687 = null;
        field_1724 = null;
    }

    public void say(String line) {
        messages.add(line);
    }

    /** Draws the current screen: its title, then every text, image and widget it drew. */
    public List<String> draw() {
        if (field_1755 == null) {
            return List.of("No screen open");
        }
        drawing = new class_332(this);
        field_1755.method_25420(drawing, (int) mouseX, (int) mouseY, 0.0F);
        field_1755.method_25394(drawing, (int) mouseX, (int) mouseY, 0.0F);
        List<String> lines = new ArrayList<>(List.of("Screen: " + field_1755.title().getString()));
        drawing.lines.forEach(line -> lines.add("  " + line));
        return lines;
    }

    /** Runs client frames (queued tasks, END_CLIENT_TICK, the screen's tick, showing the screen when it changed) until nothing is queued or running in the background. */
    public void runUntilIdle() throws InterruptedException {
        do {
            frames++;
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
            if (field_1755 != null) {
                field_1755.method_25393();
            }
            List<String> drawn = draw();
            if (!drawn.equals(lastDrawn)) {
                messages.addAll(drawn);
                lastDrawn = drawn;
                screensShown++;
            }
            if (tasks.isEmpty() && class_156.busy()) {
                Thread.sleep(2);
            }
        } while (class_156.busy() || !tasks.isEmpty());
    }
}
