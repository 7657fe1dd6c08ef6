// Stand-in for KubeJS's plugin loader: every class named in a kubejs.plugins.txt on the class path.
package dev.latvian.mods.kubejs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Each call to load rebuilds the list from every kubejs.plugins.txt on the class path, and the
 * whole trimmed line is taken as the class name, while KubeJS reads mod ids after it.
 */
public final class KubeJSPlugins {
    private static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();

    private KubeJSPlugins() {
    }

    public static void load() {
        PLUGINS.clear();
        try {
            for (URL url : Collections.list(KubeJSPlugins.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line : reader.lines().map(String::trim).toList()) {
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            PLUGINS.add((KubeJSPlugin) Class.forName(line).getConstructor().newInstance());
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to load a KubeJS plugin", exception);
        }
    }

    public static void forEachPlugin(Consumer<KubeJSPlugin> action) {
        PLUGINS.forEach(action);
    }
}
