// Stand-in for KubeJS's script manager: runs every .js file of one script folder in Rhino (ES6),
// with each registered event group bound under its name, holding the handlers of that script type,
// and the globals that plugins bind.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each reload clears the handlers of its type, then runs the folder's scripts, sorted by path, in
 * one shared scope. The groups are rebound before every script, so each callback records the
 * script that registered it. KubeJS also orders scripts by a priority header comment, which is not
 * read here.
 */
public class ScriptManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

    public final ScriptType scriptType;
    public final Path directory;

    public ScriptManager(ScriptType scriptType, Path directory) {
        this.scriptType = scriptType;
        this.directory = directory;
    }

    /**
     * Drops the callbacks that scripts of this type registered before, then runs the scripts afresh
     * in path order. A script that fails is logged and the others still run.
     */
    public void reload() {
        handlersOfType().forEach(EventHandler::clear);
        List<Path> scripts = findScripts();
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject scope = context.initStandardObjects();
            KubeJSPlugins.forEachPlugin(plugin -> plugin.registerBindings(new BindingsEvent(context, scope)));
            for (Path script : scripts) {
                String name = directory.relativize(script).toString().replace('\\', '/');
                bindGroups(context, scope, name);
                try {
                    context.evaluateString(scope, Files.readString(script, StandardCharsets.UTF_8), name, 1, null);
                    LOGGER.info("Loaded {} script {}", scriptType.name().toLowerCase(), name);
                } catch (Exception exception) {
                    LOGGER.error("Error loading {} script {}: {}", scriptType.name().toLowerCase(), name, exception.getMessage());
                }
            }
        } finally {
            Context.exit();
        }
    }

    private void bindGroups(Context context, Scriptable scope, String script) {
        for (EventGroup group : EventGroup.getGroups().values()) {
            ScriptableObject.putProperty(scope, group.name, context.newObject(scope));
        }
        for (EventHandler handler : handlersOfType()) {
            Scriptable bound = (Scriptable) ScriptableObject.getProperty(scope, handler.group.name);
            ScriptableObject.putProperty(bound, handler.name, new LambdaFunction(scope, handler.name, 1,
                    (cx, callScope, thisObj, args) -> {
                        handler.listen(script, scope, (Function) args[0]);
                        return Undefined.instance;
                    }));
        }
    }

    private List<EventHandler> handlersOfType() {
        return EventGroup.getGroups().values().stream().flatMap(group -> group.getHandlers().values().stream())
                .filter(handler -> handler.scriptType == scriptType).toList();
    }

    private List<Path> findScripts() {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".js")).sorted().toList();
        } catch (IOException exception) {
            LOGGER.error("Failed to list scripts in {}", directory, exception);
            return List.of();
        }
    }
}
