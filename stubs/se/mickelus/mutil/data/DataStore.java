// Stand-in for mutil's DataStore: loads one Tetra data folder of every namespace, keyed as Tetra
// keys it (data/tetra/materials/metal/iron.json is tetra:metal/iron), then runs its reload listeners.
package se.mickelus.mutil.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStore<V> {
    private static final Logger LOGGER = LoggerFactory.getLogger("mutil");

    protected Gson gson;
    protected String directory;
    protected Class<V> dataClass;
    private Map<ResourceLocation, V> dataMap = Map.of();
    private final List<Runnable> listeners = new ArrayList<>();

    public DataStore(Gson gson, String directory, Class<V> dataClass) {
        this.gson = gson;
        this.directory = directory;
        this.dataClass = dataClass;
    }

    public Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> data = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : resourceManager.m_214159_(directory,
                location -> location.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_();
            ResourceLocation key = new ResourceLocation(entry.getKey().m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().m_215508_()) {
                data.put(key, JsonParser.parseReader(reader));
            } catch (Exception exception) {
                LOGGER.error("Failed to read {} data file {}", directory, entry.getKey(), exception);
            }
        }
        return data;
    }

    public void apply(Map<ResourceLocation, JsonElement> data, ResourceManager resourceManager, ProfilerFiller profiler) {
        parseData(data);
        listeners.forEach(Runnable::run);
    }

    protected void parseData(Map<ResourceLocation, JsonElement> data) {
        Map<ResourceLocation, V> parsed = new LinkedHashMap<>();
        data.forEach((key, json) -> {
            try {
                parsed.put(key, gson.fromJson(json, dataClass));
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to parse {} data {}", directory, key, exception);
            }
        });
        dataMap = parsed;
    }

    public Map<ResourceLocation, V> getData() {
        return dataMap;
    }

    public V getData(ResourceLocation key) {
        return dataMap.get(key);
    }

    public void onReload(Runnable listener) {
        listeners.add(listener);
    }
}
