// Stand-in for Forge's mod loader: for each mod (a class path folder with META-INF/mods.toml) it
// scans the mod's classes, creates the @Mod class and registers the @Mod.EventBusSubscriber classes
// of the FORGE bus.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static void loadMods() {
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                Path modsToml = Path.of(url.toURI());
                Matcher modId = MOD_ID.matcher(Files.readString(modsToml, StandardCharsets.UTF_8));
                if (modId.find()) {
                    loadMod(modId.group(1), modsToml.getParent().getParent());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to load mods", exception);
        }
    }

    private static void loadMod(String modId, Path root) throws IOException, ReflectiveOperationException {
        List<String> classNames;
        try (Stream<Path> files = Files.walk(root)) {
            classNames = files.map(path -> root.relativize(path).toString().replace('\\', '/'))
                    .filter(name -> name.endsWith(".class") && !name.contains("-"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .toList();
        }
        for (String className : classNames) {
            Class<?> type = Class.forName(className, false, ModLoader.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // This stub registers only FORGE-bus subscribers; Forge also registers MOD-bus
            // subscribers on the mod's own bus and skips subscribers whose Dist list excludes the
            // running side.
            if (subscriber != null && subscriber.modid().equals(modId) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
    }
}
