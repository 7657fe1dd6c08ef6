// Stand-in for KubeJS's EventHandler: keeps the script callbacks of one event and posts to them.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

    public final EventGroup group;
    public final String name;
    public final ScriptType scriptType;
    private final List<Listener> listeners = new ArrayList<>();

    EventHandler(EventGroup group, String name, ScriptType scriptType) {
        this.group = group;
        this.name = name;
        this.scriptType = scriptType;
    }

    /** Called from a script of this handler's type with its callback. */
    public void listen(String script, Scriptable scope, Function callback) {
        listeners.add(new Listener(script, scope, callback));
    }

    public void clear() {
        listeners.clear();
    }

    /**
     * Calls every callback that scripts registered, when posted for this handler's script type. A
     * callback's error is logged with the script's name and does not stop the others.
     */
    public void post(ScriptType type, EventJS event) {
        if (type != scriptType) {
            return;
        }
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_ES6);
            for (Listener listener : List.copyOf(listeners)) {
                try {
                    listener.callback.call(context, listener.scope, listener.scope,
                            new Object[]{Context.javaToJS(event, listener.scope)});
                } catch (Throwable throwable) {
                    LOGGER.error("Error in {}.{} of {}: {}", group.name, name, listener.script, throwable.getMessage(), throwable);
                }
            }
        } finally {
            Context.exit();
        }
    }

    private record Listener(String script, Scriptable scope, Function callback) {
    }
}
