// Stand-in for Fabric Loader's mixin bootstrap: a Java agent that applies the mods' mixin configs with the served Mixin library.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    /** Classes the transformer failed on; the JVM would load them unmixed, so the stand-in refuses to go on. */
    public static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "net/fabricmc/loader/standin/");
    static volatile IMixinTransformer transformer;
    private static boolean booted;

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                if (mixins != null) {
                    // Only plain string entries are read, whereas Fabric Loader also accepts
                    // objects naming a config and an environment, which fail here.
                    mixins.getAsJsonArray().forEach(config -> Mixins.addConfiguration(config.getAsString()));
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Fabric Loader applies mixins inside its own class loader, but this stub adds a JVM agent
        // transformer that rewrites classes as they load, skipping the prefixes in SKIPPED.
        instrumentation.addTransformer(new MixinAgent());
        booted = true;
    }

    public static boolean booted() {
        return booted;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || transformer == null || SKIPPED.stream().anyMatch(name::startsWith)) {
            return null;
        }
        try {
            String className = name.replace('/', '.');
            byte[] transformed = transformer.transformClassBytes(className, className, bytes);
            return transformed == bytes ? null : transformed;
        } catch (Throwable throwable) {
            FAILURES.add(name + ": " + throwable);
            throwable.printStackTrace();
            return null;
        }
    }
}
