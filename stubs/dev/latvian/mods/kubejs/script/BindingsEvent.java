// Stand-in for KubeJS's BindingsEvent: puts a plugin's globals into the scope of one script run.
package dev.latvian.mods.kubejs.script;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class BindingsEvent {
    private final Context context;
    private final Scriptable scope;

    public BindingsEvent(Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
    }

    /** Binds a value under a global name; a map becomes a plain script object of its entries. */
    public void add(String name, Object value) {
        ScriptableObject.putProperty(scope, name, toScript(value));
    }

    private Object toScript(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return Context.javaToJS(value, scope);
        }
        Scriptable object = context.newObject(scope);
        map.forEach((key, entry) -> ScriptableObject.putProperty(object, String.valueOf(key), toScript(entry)));
        return object;
    }
}
