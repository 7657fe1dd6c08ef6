// Stand-in for Tetra's DataManager: one data store per Tetra data folder. The stores keep the
// parsed JSON itself.
package se.mickelus.tetra.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;

import se.mickelus.mutil.data.DataStore;
import se.mickelus.mutil.data.MergingDataStore;

public class DataManager {
    public static DataManager instance;

    private static final Gson GSON = new Gson();

    public final DataStore<JsonElement> materialData = new DataStore<>(GSON, "materials", JsonElement.class);
    public final MergingDataStore<JsonElement, JsonArray> improvementData =
            new MergingDataStore<>(GSON, "improvements", JsonElement.class, JsonArray.class);
    public final DataStore<JsonElement> moduleData = new DataStore<>(GSON, "modules", JsonElement.class);
    public final DataStore<JsonElement> schematicData = new DataStore<>(GSON, "schematics", JsonElement.class);
    public final DataStore<JsonElement> synergyData = new DataStore<>(GSON, "synergies", JsonElement.class);
    private final DataStore<?>[] dataStores;

    public DataManager() {
        List<DataStore<?>> stores = new ArrayList<>(List.of(materialData, improvementData, moduleData, schematicData, synergyData));
        for (String directory : List.of("tiers", "tweaks", "repairs", "enchantments", "replacements", "crafting_effects",
                "actions", "destabilization", "unlocks", "archetypes", "item_effects")) {
            stores.add(new DataStore<>(GSON, directory, JsonElement.class));
        }
        dataStores = stores.toArray(DataStore<?>[]::new);
    }

    /** What a data pack reload runs for each store, as Tetra's reload listeners. */
    public void reload(ResourceManager resourceManager) {
        for (DataStore<?> store : dataStores) {
            // Runs prepare and then apply for one store before moving to the next, all on the
            // calling thread. A real reload finishes every listener's prepare step before any
            // apply step runs.
            store.apply(store.prepare(resourceManager, InactiveProfiler.f_18554_), resourceManager, InactiveProfiler.f_18554_);
        }
    }
}
