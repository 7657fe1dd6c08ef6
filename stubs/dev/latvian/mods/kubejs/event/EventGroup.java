// Stand-in for KubeJS's EventGroup: a named set of event handlers bound in scripts under its name.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Groups are seen only once registered. Here startup and server ignore the event type supplier,
 * which KubeJS keeps on the handler they create.
 */
public final class EventGroup {
    private static final Map<String, EventGroup> GROUPS = new LinkedHashMap<>();

    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public static Map<String, EventGroup> getGroups() {
        return Collections.unmodifiableMap(GROUPS);
    }

    public EventHandler startup(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.STARTUP);
    }

    public EventHandler server(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.SERVER);
    }

    public void register() {
        GROUPS.put(name, this);
    }

    public Map<String, EventHandler> getHandlers() {
        return Collections.unmodifiableMap(handlers);
    }

    private EventHandler add(String handlerName, ScriptType type) {
        EventHandler handler = new EventHandler(this, handlerName, type);
        handlers.put(handlerName, handler);
        return handler;
    }
}
