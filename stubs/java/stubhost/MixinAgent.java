/*
 * Part of the stand-in for Fabric Loader's launcher (not the real loader): a Java agent that finds
 * every fabric.mod.json on the class path and weaves the mixins they name, with Sponge Mixin and
 * MixinExtras, into classes as the JVM loads them.
 */
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {

    /** Packages never woven: the JDK and the libraries (for speed). */
    private static final String[] SKIPPED = {
            "java/", "javax/", "sun/", "com/sun/", "jdk/", "org/spongepowered/", "com/llamalad7/",
            "org/objectweb/", "org/lwjgl/", "com/google/", "kotlin/", "org/slf4j/", "org/junit/",
            "org/apiguardian/", "org/opentest4j/", "org/jspecify/", "org/apache/maven/", "stubhost/MixinAgent",
            "stubhost/StubMixinService",
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws IOException {
        System.setProperty("mixin.service", StubMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        for (String config : findMixinConfigs()) {
            Mixins.addConfiguration(config);
        }

        MixinEnvironment.getCurrentEnvironment();
        IMixinTransformer transformer = ((StubMixinService) MixinService.getService()).createTransformer();
        // After the transformer, or MixinExtras' injectors (@WrapOperation...) are silently ignored.
        MixinExtrasBootstrap.init();

        inst.addTransformer(new Weaver(transformer));
    }

    /** The "mixins" entries of every fabric.mod.json on the class path (strings or {"config": ...}). */
    static List<String> findMixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> mods = ClassLoader.getSystemResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            JsonObject mod;
            try (InputStream in = url.openStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!mod.has("mixins")) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                } else {
                    JsonObject object = entry.getAsJsonObject();
                    String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                    if (!"server".equals(environment)) {
                        configs.add(object.get("config").getAsString());
                    }
                }
            }
        }
        return configs;
    }

    /** Hands each class to Mixin as it is loaded; a failure stops the JVM, which would swallow it. */
    private static final class Weaver implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Weaver(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (loader == null || className == null || classBeingRedefined != null) {
                return null;
            }
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return null;
                }
            }
            try {
                String name = className.replace('/', '.');
                byte[] woven = transformer.transformClassBytes(name, name, classfileBuffer);
                return woven == classfileBuffer ? null : woven;
            } catch (Throwable t) {
                System.out.flush();
                System.err.println("[MixinAgent] weaving " + className + " failed:");
                t.printStackTrace();
                System.err.flush();
                Runtime.getRuntime().halt(1);
                return null;
            }
        }
    }
}
