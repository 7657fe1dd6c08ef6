// Stand-in for Tetra's ModuleRegistry: the modules by key.
package se.mickelus.tetra.module;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleRegistry {
    public static final ModuleRegistry instance = new ModuleRegistry();

    private final Map<String, ItemModule> modules = new LinkedHashMap<>();

    /** Replaces every module, as a reload of module data does. */
    public void setModules(Collection<ItemModule> all) {
        modules.clear();
        all.forEach(module -> modules.put(module.getKey(), module));
    }

    public ItemModule getModule(String key) {
        return key == null ? null : modules.get(key);
    }

    public Collection<ItemModule> getAllModules() {
        return modules.values();
    }
}
