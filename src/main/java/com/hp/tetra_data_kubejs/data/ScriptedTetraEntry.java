/*
 * Holds one scripted data entry for a directory and key, with optional JSON, a merge-existing flag
 * and a copy-from key, and turns them into the JSON to inject. Setters normalize keys through
 * TetraDataUtil and deep-copy data. createInjectedData then layers the copy source, the existing
 * resource and the entry's own data, in that order.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ScriptedTetraEntry {
    private final String directory;
    private String key;
    private JsonElement data;
    private boolean mergeExisting;
    private String copyFromKey;

    /**
     * This constructor stores the key exactly as given, while setKey and setFolderKey normalize
     * it.
     */
    public ScriptedTetraEntry(String directory, String key) {
        this.directory = directory;
        this.key = key;
    }

    /**
     * The data tree is deep-copied, so edits to the new entry's JSON never reach the original.
     */
    public ScriptedTetraEntry(ScriptedTetraEntry other) {
        this.directory = other.directory;
        this.key = other.key;
        this.data = other.data == null ? null : other.data.deepCopy();
        this.mergeExisting = other.mergeExisting;
        this.copyFromKey = other.copyFromKey;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeKey(key);
    }

    public void setFolderKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeFolderKey(key);
    }

    public JsonElement getData() {
        return this.data;
    }

    public void setData(JsonElement data) {
        this.data = data == null ? null : data.deepCopy();
    }

    /**
     * A null or JSON-null argument is ignored. With no data yet, the argument is deep-copied
     * rather than stored. Otherwise the current tree and the argument are combined with
     * JsonMergeUtil.merge.
     */
    public void merge(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        this.data = this.data == null ? json.deepCopy() : JsonMergeUtil.merge(this.data, json);
    }

    public boolean shouldReplace() {
        return isReplaceData(this.data);
    }

    public boolean shouldMergeExisting() {
        return this.mergeExisting;
    }

    public void setMergeExisting(boolean mergeExisting) {
        this.mergeExisting = mergeExisting;
    }

    public String getCopyFromKey() {
        return this.copyFromKey;
    }

    public void setCopyFromKey(String copyFromKey) {
        this.copyFromKey = copyFromKey == null ? null : TetraDataUtil.normalizeKey(copyFromKey);
    }

    public boolean hasData() {
        return this.data != null && !this.data.isJsonNull();
    }

    public ResourceLocation getResourceId() {
        return TetraDataUtil.dataId(this.directory, this.key);
    }

    /**
     * Returns null at once only when there is no data, no merge flag and no copy key. Otherwise
     * each present source is deep-copied into result or merged onto it, in the order copy source,
     * existing resource, own data. Missing or JSON-null resources are skipped, so the result can
     * still be null.
     */
    public JsonElement createInjectedData(ResourceManager resourceManager) {
        if (!hasData() && !this.mergeExisting && this.copyFromKey == null) {
            return null;
        }

        JsonElement result = null;
        if (this.copyFromKey != null) {
            JsonElement copied = TetraDataUtil.readJson(resourceManager, TetraDataUtil.dataId(this.directory, this.copyFromKey));
            if (copied != null && !copied.isJsonNull()) {
                result = copied.deepCopy();
            }
        }
        if (this.mergeExisting) {
            JsonElement existing = TetraDataUtil.readJson(resourceManager, getResourceId());
            if (existing != null && !existing.isJsonNull()) {
                result = result == null ? existing.deepCopy() : JsonMergeUtil.merge(result, existing);
            }
        }
        if (hasData()) {
            result = result == null ? this.data.deepCopy() : JsonMergeUtil.merge(result, this.data);
        }
        return result;
    }

    /**
     * True only for an object whose "replace" member is a primitive that reads as true. Under
     * Gson's getAsBoolean, both {"replace": true} and {"replace": "true"} qualify.
     */
    private static boolean isReplaceData(JsonElement json) {
        return json != null
                && json.isJsonObject()
                && json.getAsJsonObject().has("replace")
                && json.getAsJsonObject().get("replace").isJsonPrimitive()
                && json.getAsJsonObject().get("replace").getAsBoolean();
    }
}
