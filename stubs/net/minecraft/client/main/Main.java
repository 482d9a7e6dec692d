// Stand-in for Minecraft's client launcher: starts the stand-in game with the mods on the class path and plays it from text commands.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.tr7zw.entityculling.EntityCullingModBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.standin.MixinAgent;
import net.minecraft.class_1132;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static class_310 client;
    private static int messagesShown;
    private static String cullingShown;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(start(args));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("quit"); ) {
            if (!line.isBlank()) {
                System.out.println("> " + line.strip());
                try {
                    System.out.print(command(line));
                } catch (RuntimeException exception) {
                    System.out.println("Error: " + exception.getMessage());
                }
            }
        }
        System.exit(0);
    }

    /** Starts the game as Fabric Loader does: --gameDir DIR, --mods a,b for other mods that count as installed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String start(String... args) throws InterruptedException {
        if (!MixinAgent.booted()) {
            throw new IllegalStateException("Start the game with -javaagent:target/panorama-studio-agent.jar");
        }
        // Defaults to run, whereas Minecraft's launcher defaults the game directory to the working
        // directory.
        Path gameDir = Path.of("run");
        List<String> mods = List.of();
        // Options are read only as separate name and value pairs, so a trailing name with no value
        // is skipped, and --gameDir=DIR is rejected even though Minecraft's option parser accepts
        // it.
        for (int index = 0; index + 1 < args.length; index += 2) {
            switch (args[index]) {
                case "--gameDir" -> gameDir = Path.of(args[index + 1]);
                case "--mods" -> mods = List.of(args[index + 1].split(","));
                // Unknown options fail here, whereas Minecraft's launcher reports unrecognised
                // arguments as ignored and starts anyway.
                default -> throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        FabricLoader loader = FabricLoader.getInstance();
        loader.start(gameDir, mods);
        client = new class_310(gameDir.toFile());
        if (loader.isModLoaded("entityculling")) {
            new EntityCullingModBase();
        }
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        for (Consumer entrypoint : loader.getEntrypoints("frex_flawless_frames", Consumer.class)) {
            entrypoint.accept((Function<String, Consumer<Boolean>>) client.field_1773::flawlessFramesToggle);
        }
        client.method_1520().method_14445();
        // The scan must come first: selecting keeps only ids that are already listed, so before a
        // scan it would enable nothing, not even vanilla.
        client.method_1520().method_14447(client.field_1690.field_1887);
        client.say("Minecraft 1.21.11 stand-in started in " + gameDir + (mods.isEmpty() ? "" : " with " + mods));
        return finish(0);
    }

    public static class_310 client() {
        return client;
    }

    /** Runs one command as a player would, then everything it set off, and returns what the player now sees. */
    public static String command(String line) throws InterruptedException {
        // Saved before the command so that finish repeats the culling state after any command that
        // rendered a frame, even if the state did not change.
        int renderedFrames = client.field_1773.renderedFrames;
        String[] words = line.strip().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] parts = rest.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                String[] join = rest.split("\\s+", 2);
                if (join[0].equals("singleplayer")) {
                    client.join(new class_1132(join[1]), null);
                } else {
                    int space = join[1].lastIndexOf(' ');
                    client.join(null, new class_642(join[1].substring(0, space), join[1].substring(space + 1)));
                }
            }
            case "dimension" -> client.field_1687 = new class_638(rest);
            case "leave" -> client.leave();
            case "key" -> {
                int key = keyCode(rest);
                if (client.field_1755 == null) {
                    client.field_1690.keyBindings.stream().filter(binding -> binding.code == key).forEach(class_304::press);
                } else {
                    client.field_1755.keyPressed(key);
                }
            }
            case "click" -> {
                class_339 widget = find(screen(), rest);
                click(widget.centerX(), widget.centerY());
            }
            case "clickat" -> click(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            case "drag" -> {
                class_437 screen = screen();
                client.mouseX = screen.field_22789 / 2.0D;
                client.mouseY = screen.field_22790 / 2.0D;
                screen.method_25402(new class_11909(client.mouseX, client.mouseY, 0), false);
                double deltaX = Double.parseDouble(parts[0]);
                double deltaY = Double.parseDouble(parts[1]);
                client.mouseX += deltaX;
                client.mouseY += deltaY;
                screen.method_25403(new class_11909(client.mouseX, client.mouseY, 0), deltaX, deltaY);
                screen.method_25406(new class_11909(client.mouseX, client.mouseY, 0));
            }
            case "type" -> screen().focused().method_1852(rest);
            case "modmenu" -> client.method_1507(FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)
                    .getFirst().getModConfigScreenFactory().create(client.field_1755));
            case "size" -> {
                int width = Integer.parseInt(parts[0]);
                int height = Integer.parseInt(parts[1]);
                client.method_22683().method_35642(width);
                client.method_22683().method_35643(height);
                client.method_1522().method_1234(width, height);
                if (client.field_1755 != null) {
                    client.field_1755.init(client, width / 2, height / 2);
                }
            }
            default -> throw new IllegalArgumentException("Unknown command " + words[0]);
        }
        return finish(renderedFrames);
    }

    private static class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("No screen is open");
        }
        return client.field_1755;
    }

    private static void click(double x, double y) {
        client.mouseX = x;
        client.mouseY = y;
        screen().method_25402(new class_11909(x, y, 0), false);
        if (client.field_1755 != null) {
            client.field_1755.method_25406(new class_11909(x, y, 0));
        }
    }

    private static class_339 find(class_437 screen, String label) {
        List<class_339> widgets = screen.widgets();
        return widgets.stream().filter(widget -> widget.label().equals(label)).findFirst()
                .or(() -> widgets.stream().filter(widget -> {
                    String shown = widget.label().replaceFirst("^▶ ", "");
                    // Tried only when no label matches exactly: the label, minus a leading ▶, may
                    // start with the query or the query with it, so "Size" finds "Size: 4".
                    return shown.startsWith(label) || !shown.isEmpty() && label.startsWith(shown);
                }).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("No widget labelled " + label));
    }

    private static int keyCode(String name) {
        String key = name.strip().toUpperCase(Locale.ROOT);
        return switch (key) {
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            default -> {
                if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) {
                    yield key.charAt(0);
                }
                throw new IllegalArgumentException("Unknown key " + name);
            }
        };
    }

    private static String finish(int renderedFrames) throws InterruptedException {
        int screensShown = client.screensShown;
        client.runUntilIdle();
        if (!MixinAgent.FAILURES.isEmpty()) {
            throw new LinkageError("Mixins failed to apply: " + MixinAgent.FAILURES);
        }
        if (client.screensShown == screensShown) {
            client.messages.addAll(client.draw());
        }
        EntityCullingModBase culling = EntityCullingModBase.instance;
        if (culling != null) {
            String state = "Entity Culling: skipEntityCulling=" + culling.config.skipEntityCulling
                    + ", skipBlockEntityCulling=" + culling.config.skipBlockEntityCulling;
            if (client.field_1773.renderedFrames > renderedFrames || !state.equals(cullingShown)) {
                client.say(state);
                cullingShown = state;
            }
        }
        StringBuilder out = new StringBuilder();
        while (messagesShown < client.messages.size()) {
            // messagesShown persists across calls, so each call returns only the messages added
            // since the previous one.
            out.append(client.messages.get(messagesShown++)).append('\n');
        }
        return out.toString();
    }
}
