// Stand-in for Tetra's SchematicRegistry: the schematics by key.
package se.mickelus.tetra.module;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import se.mickelus.tetra.module.schematic.UpgradeSchematic;

public class SchematicRegistry {
    private static final Map<String, UpgradeSchematic> schematics = new LinkedHashMap<>();

    /** Replaces every schematic, as a reload of schematic data does. */
    public static void setSchematics(Collection<UpgradeSchematic> all) {
        schematics.clear();
        all.forEach(schematic -> schematics.put(schematic.getKey(), schematic));
    }

    public static Collection<UpgradeSchematic> getAllSchematics() {
        return schematics.values();
    }
}
