/*
 * Gives KubeJS scripts an event whose methods open fluent builders that write Tetra data entries
 * and their translation strings into TetraScriptRegistry under one scope. The entry methods obtain
 * a ScriptedTetraEntry for a directory and key and wrap it in a typed builder. Setters edit that
 * entry's JSON through objectData(), which each builder shapes: an object for materials, modules
 * and schematics, an array of objects for improvements. Child builders for variants, levels,
 * extract blocks, outcomes and requirements edit a JsonObject that is part of the parent's data,
 * and done() returns to the parent; the callback forms of the requirement builders attach that
 * object only once it is non-empty. When a key changes, as with material auto-keys, improvement
 * paths or variant keys, translations already registered are moved to the new key. Static helpers
 * at the end serve the child builders, which do not extend AbstractBuilder.
 */
package com.hp.tetra_data_kubejs.kube.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.data.JsonMergeUtil;
import com.hp.tetra_data_kubejs.data.ScriptedTetraEntry;
import com.hp.tetra_data_kubejs.data.TetraColorUtil;
import com.hp.tetra_data_kubejs.data.TetraDataUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Event object handed to scripts; every builder it creates is bound to the same scope, so entries
 * and translations from one event never mix with another scope's.
 */
public class TetraDataRegistryEventJS extends EventJS {
    /**
     * Passed unchanged to every registry call and every builder, so all data and translations
     * written through this event land in this scope.
     */
    private final TetraScriptRegistry.Scope scope;

    /**
     * With no argument the event writes to the STARTUP scope.
     */
    public TetraDataRegistryEventJS() {
        this(TetraScriptRegistry.Scope.STARTUP);
    }

    public TetraDataRegistryEventJS(TetraScriptRegistry.Scope scope) {
        this.scope = scope;
    }

    /**
     * A key without a slash is read as a bare category: the entry is created at a generated path
     * under that category and the material is flagged for auto-keying, so the first ingredient
     * given to it renames the entry. For example, material("metal") sits at metal/__auto_<32 hex
     * chars> until ingredient() supplies a name.
     */
    public MaterialBuilder material(String key) {
        String normalizedKey = TetraDataUtil.normalizeKey(key);
        // normalizedKey is only tested and used to build the auto path; the slash branch below
        // hands the key to the registry as the caller wrote it.
        if (!normalizedKey.contains("/")) {
            // category() writes the category into the data at once, so objectData() does not infer
            // one from the generated path.
            return new MaterialBuilder(scope, TetraScriptRegistry.entry(scope, "materials", autoMaterialPath(normalizedKey)))
                .category(normalizedKey)
                .autoKeyCategory(normalizedKey);
        }
        // With a slash the key already names category and material, so nothing is pending and
        // objectData() later infers the category from the text before the last slash.
        return new MaterialBuilder(scope, TetraScriptRegistry.entry(scope, "materials", key));
    }

    /**
     * materialPath always yields a path containing a slash, so this goes through the slash branch
     * above; the category is then set to the string exactly as given, which overrides the
     * lowercased one objectData() would infer.
     */
    public MaterialBuilder material(String category, String key) {
        return material(materialPath(category, key)).category(category);
    }

    /**
     * Merge runs after the builder is created, so for a bare category the merged data lands on the
     * auto-keyed entry and is carried along if an ingredient later renames it.
     */
    public MaterialBuilder material(String key, Object data) {
        return material(key).merge(data);
    }

    public MaterialBuilder material(String category, String key, Object data) {
        return material(category, key).merge(data);
    }

    /**
     * Module keys are passed to the registry unchanged; no normalization or auto-keying happens
     * here.
     */
    public ModuleBuilder module(String key) {
        return new ModuleBuilder(scope, TetraScriptRegistry.entry(scope, "modules", key));
    }

    public ModuleBuilder module(String key, Object data) {
        return module(key).merge(data);
    }

    /**
     * Shared by improvement() only; improvement keys otherwise change through path() on the
     * returned builder.
     */
    private ImprovementBuilder improvementAtPath(String key) {
        return new ImprovementBuilder(scope, TetraScriptRegistry.entry(scope, "improvements", key));
    }

    /**
     * Each call makes a fresh entry whose path ends in 32 hex characters from a random UUID with
     * dashes removed, so two improvements never share an entry unless path() moves them together.
     */
    public ImprovementBuilder improvement() {
        return improvementAtPath("shared/_generated/improvement_" + UUID.randomUUID().toString().replace("-", ""));
    }

    public SchematicBuilder schematic(String key) {
        return new SchematicBuilder(scope, TetraScriptRegistry.entry(scope, "schematics", key));
    }

    public SchematicBuilder schematic(String key, Object data) {
        return schematic(key).merge(data);
    }

    /**
     * Generic escape hatch for any data directory; the builder accepts any JSON shape.
     */
    public GenericBuilder data(String directory, String key) {
        return new GenericBuilder(scope, TetraScriptRegistry.entry(scope, directory, key));
    }

    public GenericBuilder data(String directory, String key, Object data) {
        return data(directory, key).merge(data);
    }

    /**
     * Alias of data(directory, key) with identical behaviour.
     */
    public GenericBuilder entry(String directory, String key) {
        return data(directory, key);
    }

    public GenericBuilder entry(String directory, String key, Object data) {
        return data(directory, key, data);
    }

    /**
     * The two-argument form always writes the zh_cn translation.
     */
    public TetraDataRegistryEventJS lang(String fullKey, String value) {
        return lang("zh_cn", fullKey, value);
    }

    /**
     * Translations go straight to the registry under this event's scope and are not tied to any
     * entry, so they are not moved when an entry is later rekeyed.
     */
    public TetraDataRegistryEventJS lang(String language, String fullKey, String value) {
        TetraScriptRegistry.addTranslation(scope, language, fullKey, value);
        return this;
    }

    public TetraDataRegistryEventJS debugOutput() {
        return debugOutput(true);
    }

    /**
     * The flag is stored per scope in the registry; what it enables is decided there.
     */
    public TetraDataRegistryEventJS debugOutput(boolean enabled) {
        TetraScriptRegistry.setDebugOutput(scope, enabled);
        return this;
    }

    public TetraDataRegistryEventJS verboseOutput() {
        return verboseOutput(true);
    }

    /**
     * Same effect as debugOutput(enabled); there is no separate verbose flag.
     */
    public TetraDataRegistryEventJS verboseOutput(boolean enabled) {
        return debugOutput(enabled);
    }

    /**
     * Builder for arbitrary directories; it adds no setters of its own and leaves the data shape
     * to the script.
     */
    public static class GenericBuilder extends AbstractBuilder<GenericBuilder> {
        protected GenericBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        @Override
        protected GenericBuilder self() {
            return this;
        }

        /**
         * Any JSON type is accepted; the deep copy keeps later script-side edits of the source
         * value from reaching the entry.
         */
        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            return json.deepCopy();
        }
    }

    /**
     * Builder for material entries. Its objectData() fills Tetra defaults on every access and it
     * can rename its entry from the first ingredient when created from a bare category.
     */
    public static class MaterialBuilder extends AbstractBuilder<MaterialBuilder> {
        /**
         * Non-null only while the entry sits at a generated __auto_ path; cleared once an
         * ingredient yields a usable name, after which later ingredients never rename the entry.
         */
        private String pendingAutoKeyCategory;

        protected MaterialBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        /**
         * After the base merge, calling objectData() fills any defaults the merged object lacks
         * (key, category, textures, three stats); when the merge was skipped because the value was
         * null and no data exists yet, nothing is created.
         */
        @Override
        public MaterialBuilder merge(Object data) {
            super.merge(data);
            if (entry.getData() != null && entry.getData().isJsonObject()) {
                objectData();
            }
            return this;
        }

        /**
         * Uses zh_cn as the language.
         */
        public MaterialBuilder name(String value) {
            return name("zh_cn", value);
        }

        /**
         * Sets the material name and also copies it into the prefix key when that language has no
         * prefix yet. Order matters: prefix() after name() overrides the copy, while a prefix set
         * before name() is kept.
         */
        public MaterialBuilder name(String language, String value) {
            lang(language, TetraDataUtil.materialNameKey(entry.getKey()), value);
            String prefixKey = TetraDataUtil.materialPrefixKey(entry.getKey());
            if (!TetraScriptRegistry.hasTranslation(scope, language, prefixKey)) {
                lang(language, prefixKey, value);
            }
            return self();
        }

        public MaterialBuilder prefix(String value) {
            return prefix("zh_cn", value);
        }

        /**
         * Always overwrites the prefix translation, unlike the copy made in name().
         */
        public MaterialBuilder prefix(String language, String value) {
            return lang(language, TetraDataUtil.materialPrefixKey(entry.getKey()), value);
        }

        public MaterialBuilder category(String value) {
            return set("category", value);
        }

        /**
         * Marks both the material and its outcomes hidden.
         */
        public MaterialBuilder hidden() {
            return hidden(true, true);
        }

        /**
         * One flag drives both fields; use the two-argument form to set them apart.
         */
        public MaterialBuilder hidden(boolean value) {
            return hidden(value, value);
        }

        public MaterialBuilder hidden(boolean hidden, boolean hiddenOutcomes) {
            set("hidden", hidden);
            set("hiddenOutcomes", hiddenOutcomes);
            return self();
        }

        public MaterialBuilder durability(double value) {
            return set("durability", value);
        }

        /**
         * Stored as integrityGain and integrityCost.
         */
        public MaterialBuilder integrity(double gain, double cost) {
            return integrityValues(gain, cost);
        }

        /**
         * The array must have exactly two elements, e.g. [2, 1] gives integrityGain 2.0 and
         * integrityCost 1.0; non-numeric elements make getAsDouble throw.
         */
        public MaterialBuilder integrity(Object values) {
            JsonArray array = requireArray(values, 2, "integrity()");
            return integrityValues(array.get(0).getAsDouble(), array.get(1).getAsDouble());
        }

        /**
         * Overwrites the zero defaults that objectData() puts in primary, secondary and tertiary.
         */
        public MaterialBuilder stats(double primary, double secondary, double tertiary) {
            return statValues(primary, secondary, tertiary);
        }

        /**
         * Needs exactly three numeric elements, e.g. [4, 2, 1] for primary, secondary and
         * tertiary.
         */
        public MaterialBuilder stats(Object values) {
            JsonArray array = requireArray(values, 3, "stats()");
            return statValues(
                array.get(0).getAsDouble(),
                array.get(1).getAsDouble(),
                array.get(2).getAsDouble()
            );
        }

        /**
         * Stored as an integer property.
         */
        public MaterialBuilder magicCapacity(int value) {
            return set("magicCapacity", value);
        }

        /**
         * A Number level stays numeric; any other value is stored as its string form.
         */
        public MaterialBuilder tool(Object level, double efficiency) {
            return toolValues(level, efficiency);
        }

        /**
         * Takes a two-element array such as [3, 2.5] (toolLevel 3.0, toolEfficiency 2.5) or
         * ["some_level", 4] (toolLevel "some_level").
         */
        public MaterialBuilder tool(Object values) {
            JsonArray array = requireArray(values, 2, "tool()");
            JsonElement level = array.get(0);
            // Only JSON numbers become doubles; strings and other primitives go through
            // getAsString so toolValues stores them as text.
            Object normalizedLevel = level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()
                ? level.getAsDouble()
                : level.getAsString();
            return toolValues(normalizedLevel, array.get(1).getAsDouble());
        }

        /**
         * Accepts the entry forms of normalizeEntries: an object, one ['key', value] pair, or
         * several pairs; no values, or a single null, removes effects.
         */
        public MaterialBuilder effects(Object... values) {
            return setEntries("effects", "effects()", values);
        }

        public MaterialBuilder attributes(Object... values) {
            return setEntries("attributes", "attributes()", values);
        }

        /**
         * Stored as given; a null value removes the key.
         */
        public MaterialBuilder aspects(Object value) {
            return setJson("aspects", value);
        }

        public MaterialBuilder improvements(Object value) {
            return setJson("improvements", value);
        }

        /**
         * Same as ingredient(value): a plain id becomes a one-item list, a leading # makes it a
         * tag.
         */
        public MaterialBuilder item(String value) {
            return ingredient(value);
        }

        public MaterialBuilder item(String value, int count) {
            return ingredient(value, count);
        }

        public MaterialBuilder items(Object values) {
            return ingredient(values);
        }

        /**
         * Adds the # so the value is read as a tag, e.g. itemTag("mod:gems") stores tag "mod:gems"
         * and drops any items.
         */
        public MaterialBuilder itemTag(String value) {
            return ingredient("#" + value);
        }

        /**
         * Writes only the nbt string into the material object; items, tag and count are left as
         * they are.
         */
        public MaterialBuilder itemNbt(String value) {
            JsonObject material = nestedObject("material");
            material.addProperty("nbt", value);
            return self();
        }

        /**
         * Sets the count directly; a later ingredient() call with a string or array clears it
         * again.
         */
        public MaterialBuilder count(int value) {
            JsonObject material = nestedObject("material");
            material.addProperty("count", value);
            return self();
        }

        /**
         * The cast routes the call to the (Object, Object) overload instead of calling itself
         * again.
         */
        public MaterialBuilder ingredient(String value) {
            return ingredient((Object) value, null);
        }

        /**
         * Wraps the count in an options object so it flows through applyIngredientOptions like any
         * other option.
         */
        public MaterialBuilder ingredient(String value, int count) {
            JsonObject options = new JsonObject();
            options.addProperty("count", count);
            return ingredient(value, options);
        }

        /**
         * The cast selects the (Object, Object) overload, which does the actual work.
         */
        public MaterialBuilder ingredient(String value, Object options) {
            return ingredient((Object) value, options);
        }

        public MaterialBuilder ingredient(Object value) {
            return ingredient(value, null);
        }

        /**
         * Central ingredient setter. A null definition removes the whole material object.
         * Otherwise the definition sets items or tag, then the options override count and nbt; for
         * example ingredient("mod:ore", 4) stores items ["mod:ore"], removes tag and nbt, then
         * sets count 4.
         */
        public MaterialBuilder ingredient(Object value, Object options) {
            JsonElement definition = JsonIO.of(value);
            JsonElement extraOptions = JsonIO.of(options);
            if (definition == null || definition.isJsonNull()) {
                objectData().remove("material");
                return self();
            }

            // Fetching the material object goes through objectData(), so the entry's defaults
            // exist before the auto-key step rewrites its key.
            JsonObject material = nestedObject("material");
            // The auto key is taken from this same definition before it is written, so the first
            // ingredient of an auto-keyed material also names it.
            tryResolveAutoKey(definition);
            applyIngredientDefinition(material, definition);
            // Applied last so that explicit options win over count and nbt from the definition.
            applyIngredientOptions(material, extraOptions);
            return self();
        }

        /**
         * Stored under requiredTools; null removes it.
         */
        public MaterialBuilder requires(Object value) {
            return setJson("requiredTools", value);
        }

        /**
         * A single string becomes a one-element array and an array is copied element by element;
         * null removes the tags.
         */
        public MaterialBuilder tags(Object values) {
            return setStringArrayLike("tags", values);
        }

        /**
         * Appends to tags, creating the array if missing.
         */
        public MaterialBuilder addTag(String value) {
            return addString("tags", value);
        }

        /**
         * Sets the glyph tint and also fills the texture tint when none is set yet. With
         * glyphTint("red") then textureTint("blue") both end up distinct; reversing the order
         * leaves texture as blue and glyph as red as well, but a lone call sets both.
         */
        public MaterialBuilder glyphTint(String value) {
            // The colour string is passed through TetraColorUtil.resolve before storing, so names
            // and codes it knows end up in its output form.
            String resolved = TetraColorUtil.resolve(value);
            setNested("tints", "glyph", resolved);
            JsonObject tints = nestedObject("tints");
            if (!tints.has("texture")) {
                tints.addProperty("texture", resolved);
            }
            return self();
        }

        /**
         * Mirror of glyphTint: the other tint is filled only when missing, so an explicit value
         * set earlier survives.
         */
        public MaterialBuilder textureTint(String value) {
            String resolved = TetraColorUtil.resolve(value);
            setNested("tints", "texture", resolved);
            JsonObject tints = nestedObject("tints");
            if (!tints.has("glyph")) {
                tints.addProperty("glyph", resolved);
            }
            return self();
        }

        /**
         * Applies one colour to both tints, overwriting both.
         */
        public MaterialBuilder tint(String value) {
            return tint(value, value);
        }

        /**
         * Both tints are overwritten regardless of earlier values, unlike glyphTint and
         * textureTint.
         */
        public MaterialBuilder tint(String glyph, String texture) {
            JsonObject tints = nestedObject("tints");
            tints.addProperty("glyph", TetraColorUtil.resolve(glyph));
            tints.addProperty("texture", TetraColorUtil.resolve(texture));
            return self();
        }

        /**
         * Replaces the whole list, including the ["default"] that objectData() seeds.
         */
        public MaterialBuilder textures(Object values) {
            return setStringArrayLike("textures", values);
        }

        /**
         * arrayData() goes through objectData(), which seeds textures with ["default"] when
         * absent, so on a fresh material addTexture("x") yields ["default", "x"].
         */
        public MaterialBuilder addTexture(String value) {
            return addString("textures", value);
        }

        /**
         * Same forms as textures(): one string or an array; null removes the key.
         */
        public MaterialBuilder textureOverrides(Object values) {
            return setStringArrayLike("textureOverrides", values);
        }

        public MaterialBuilder addTextureOverride(String value) {
            return addString("textureOverrides", value);
        }

        /**
         * Sets tintOverrides to true.
         */
        public MaterialBuilder tintOverrides() {
            return tintOverrides(true);
        }

        public MaterialBuilder tintOverrides(boolean value) {
            return set("tintOverrides", value);
        }

        public MaterialBuilder experienceCost(double value) {
            return set("experienceCost", value);
        }

        /**
         * Same forms as tags(): one string or an array; null removes the key.
         */
        public MaterialBuilder features(Object values) {
            return setStringArrayLike("features", values);
        }

        public MaterialBuilder addFeature(String value) {
            return addString("features", value);
        }

        @Override
        protected MaterialBuilder self() {
            return this;
        }

        /**
         * Private so only material(key) can start auto-keying, right after creating the entry at a
         * generated path.
         */
        private MaterialBuilder autoKeyCategory(String value) {
            this.pendingAutoKeyCategory = value;
            return self();
        }

        /**
         * Runs on every setter and adds defaults only for missing fields, so merged data and
         * earlier setters are never overwritten. For an entry at metal/iron a fresh object gets
         * key from materialKeySuffix, category "metal", textures ["default"] and zero primary,
         * secondary and tertiary.
         */
        @Override
        protected JsonObject objectData() {
            JsonObject json = super.objectData();
            if (!json.has("key")) {
                json.addProperty("key", materialDataKey());
            }
            if (!json.has("category")) {
                // Null when the entry key has no slash, in which case no category is added.
                String inferredCategory = materialCategoryKey();
                if (inferredCategory != null) {
                    json.addProperty("category", inferredCategory);
                }
            }
            if (!json.has("textures")) {
                JsonArray textures = new JsonArray();
                textures.add("default");
                json.add("textures", textures);
            }
            if (!json.has("primary")) {
                json.addProperty("primary", 0);
            }
            if (!json.has("secondary")) {
                json.addProperty("secondary", 0);
            }
            if (!json.has("tertiary")) {
                json.addProperty("tertiary", 0);
            }
            return json;
        }

        /**
         * Material data must be an object; arrays and primitives are rejected before merging.
         */
        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("material() data must be a json object");
            }
            return json.deepCopy();
        }

        /**
         * Recomputed from the entry key each time, so after an auto-key remap it reflects the new
         * path.
         */
        private String materialDataKey() {
            return TetraDataUtil.materialKeySuffix(entry.getKey());
        }

        /**
         * Takes everything before the last slash of the normalized key and lowercases it with the
         * ROOT locale, so a key a/b/c gives category "a/b".
         */
        private String materialCategoryKey() {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            int separatorIndex = normalizedKey.lastIndexOf('/');
            return separatorIndex >= 0 ? normalizedKey.substring(0, separatorIndex).toLowerCase(Locale.ROOT) : null;
        }

        private MaterialBuilder integrityValues(double gain, double cost) {
            set("integrityGain", gain);
            set("integrityCost", cost);
            return self();
        }

        private MaterialBuilder statValues(double primary, double secondary, double tertiary) {
            set("primary", primary);
            set("secondary", secondary);
            set("tertiary", tertiary);
            return self();
        }

        /**
         * Only a Number keeps its numeric type; every other value, including null, is stored
         * through String.valueOf.
         */
        private MaterialBuilder toolValues(Object level, double efficiency) {
            if (level instanceof Number number) {
                set("toolLevel", number);
            } else {
                set("toolLevel", String.valueOf(level));
            }
            set("toolEfficiency", efficiency);
            return self();
        }

        /**
         * Accepts three definition shapes. A string sets items or tag and clears count and nbt; an
         * array sets items and clears tag, count and nbt; an object picks item, then items, then
         * tag, and copies its own count and nbt, removing either when absent. For example {"item":
         * "#mod:gems", "count": 2} stores tag "mod:gems", count 2, and removes items and nbt.
         */
        private void applyIngredientDefinition(JsonObject material, JsonElement definition) {
            // Any primitive is read with getAsString, so a number becomes an item id string.
            if (definition.isJsonPrimitive()) {
                applyIngredientString(material, definition.getAsString());
                material.remove("count");
                material.remove("nbt");
                return;
            }

            // Elements are stringified by copyStringArray, which rejects objects and nested
            // arrays.
            if (definition.isJsonArray()) {
                material.add("items", copyStringArray(definition.getAsJsonArray(), "ingredient()"));
                material.remove("tag");
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (!definition.isJsonObject()) {
                throw new IllegalArgumentException("ingredient() expects a string, array, or object");
            }

            JsonObject json = definition.getAsJsonObject();
            // item wins when an object has several of item, items and tag; the others are ignored.
            if (json.has("item")) {
                applyIngredientString(material, json.get("item").getAsString());
            } else if (json.has("items")) {
                JsonElement items = json.get("items");
                if (!items.isJsonArray()) {
                    throw new IllegalArgumentException("ingredient().items must be an array of strings");
                }
                material.add("items", copyStringArray(items.getAsJsonArray(), "ingredient().items"));
                material.remove("tag");
            } else if (json.has("tag")) {
                applyIngredientTag(material, json.get("tag").getAsString());
            } else {
                throw new IllegalArgumentException("ingredient() object must contain item, items, or tag");
            }

            // Absent count or nbt in the object removes any earlier value, so the object fully
            // describes those two fields.
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * Does nothing unless the material still waits for a key. A string uses itself, an array
         * uses up to three of its items, and an object uses item, else tag, else items; non-string
         * primitives yield no key.
         */
        private void tryResolveAutoKey(JsonElement definition) {
            if (pendingAutoKeyCategory == null) {
                return;
            }

            if (definition.isJsonPrimitive()) {
                if (definition.getAsJsonPrimitive().isString()) {
                    resolveAutoKeyFromString(definition.getAsString());
                }
                return;
            }

            if (!definition.isJsonObject()) {
                if (definition.isJsonArray()) {
                    resolveAutoKeyFromItems(definition.getAsJsonArray());
                }
                return;
            }

            JsonObject json = definition.getAsJsonObject();
            JsonElement item = json.get("item");
            if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                resolveAutoKeyFromItem(item.getAsString());
                return;
            }

            JsonElement tag = json.get("tag");
            if (tag != null && tag.isJsonPrimitive() && tag.getAsJsonPrimitive().isString()) {
                resolveAutoKeyFromTag(tag.getAsString());
                return;
            }

            JsonElement items = json.get("items");
            if (items != null && items.isJsonArray()) {
                resolveAutoKeyFromItems(items.getAsJsonArray());
            }
        }

        /**
         * A leading # marks a tag, the same convention applyIngredientString uses.
         */
        private void resolveAutoKeyFromString(String value) {
            if (value.startsWith("#")) {
                resolveAutoKeyFromTag(value.substring(1));
            } else {
                resolveAutoKeyFromItem(value);
            }
        }

        /**
         * A null from ResourceLocation.m_135820_ means no key is derived; otherwise a single part
         * of the location is sanitized and becomes the key.
         */
        private void resolveAutoKeyFromItem(String itemId) {
            ResourceLocation location = ResourceLocation.m_135820_(itemId);
            if (location == null) {
                return;
            }

            applyResolvedAutoKey(sanitizeAutoKey(location.m_135815_()));
        }

        /**
         * Unlike items, tags join two parts of the location with an underscore before sanitizing.
         */
        private void resolveAutoKeyFromTag(String tag) {
            ResourceLocation location = ResourceLocation.m_135820_(tag);
            if (location == null) {
                return;
            }

            applyResolvedAutoKey(sanitizeAutoKey(location.m_135827_() + "_" + location.m_135815_()));
        }

        /**
         * Builds a key from at most the first three usable entries. Non-string elements, ids that
         * give a null location and ids that sanitize to blank are skipped without counting, so
         * with five items where the first is a number, the second, third and fourth form the key
         * joined by underscores.
         */
        private void resolveAutoKeyFromItems(JsonArray items) {
            List<String> parts = new ArrayList<>();
            for (JsonElement element : items) {
                if (parts.size() >= 3) {
                    break;
                }

                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    continue;
                }

                ResourceLocation location = ResourceLocation.m_135820_(element.getAsString());
                if (location == null) {
                    continue;
                }

                String sanitized = sanitizeAutoKey(location.m_135827_() + "_" + location.m_135815_());
                if (!sanitized.isBlank()) {
                    parts.add(sanitized);
                }
            }

            // An array with no usable entries leaves the auto key pending for a later ingredient.
            if (!parts.isEmpty()) {
                applyResolvedAutoKey(String.join("_", parts));
            }
        }

        /**
         * Moves the entry from its generated path to category/resolvedKey, moving name and prefix
         * translations written under the old path so names set before the ingredient survive. The
         * data key is rewritten and the category filled only when missing. Pending is then
         * cleared, so the rename happens once.
         */
        private void applyResolvedAutoKey(String resolvedKey) {
            if (pendingAutoKeyCategory == null || resolvedKey == null || resolvedKey.isBlank()) {
                return;
            }

            String oldKey = entry.getKey();
            String newKey = TetraDataRegistryEventJS.materialPath(pendingAutoKeyCategory, resolvedKey);
            // Same path: nothing to move, but pending is still cleared so later ingredients do not
            // rename.
            if (newKey.equals(oldKey)) {
                pendingAutoKeyCategory = null;
                return;
            }

            TetraScriptRegistry.remapEntryKey(scope, entry, oldKey, newKey);
            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.materialNameKey(oldKey), TetraDataUtil.materialNameKey(newKey));
            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.materialPrefixKey(oldKey), TetraDataUtil.materialPrefixKey(newKey));

            if (entry.getData() != null && entry.getData().isJsonObject()) {
                JsonObject json = entry.getData().getAsJsonObject();
                json.addProperty("key", materialDataKey());
                if (!json.has("category")) {
                    json.addProperty("category", pendingAutoKeyCategory);
                }
            }

            pendingAutoKeyCategory = null;
        }

        /**
         * Turns an id into a flat key. For " Foo:Bar/Baz!! ": trimmed and lowercased to
         * "foo:bar/baz!!", colon and slash become "foo_bar_baz!!", each disallowed char becomes _
         * giving "foo_bar_baz__", runs collapse to "foo_bar_baz_", and the trailing _ is stripped
         * to "foo_bar_baz".
         */
        private String sanitizeAutoKey(String value) {
            String normalized = value.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
            // Backslashes were already turned into slashes, so every separator ends up as _ and
            // the result never contains a slash or colon.
            normalized = normalized.replace(':', '_').replace('/', '_');
            normalized = normalized.replaceAll("[^a-z0-9._/-]", "_");
            normalized = normalized.replaceAll("_+", "_");
            normalized = normalized.replaceAll("^[._-]+", "");
            normalized = normalized.replaceAll("[._-]+$", "");
            return normalized;
        }

        /**
         * Options are either a bare number, taken as count, or an object whose count and nbt are
         * applied like a definition object's. An options object missing nbt therefore removes nbt
         * set earlier, and the same holds for count.
         */
        private void applyIngredientOptions(JsonObject material, JsonElement options) {
            if (options == null || options.isJsonNull()) {
                return;
            }

            if (options.isJsonPrimitive()) {
                if (!options.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("ingredient() options must be a count number or object");
                }
                // getAsInt truncates, so 2.9 is stored as 2.
                material.addProperty("count", options.getAsInt());
                return;
            }

            if (!options.isJsonObject()) {
                throw new IllegalArgumentException("ingredient() options must be a count number or object");
            }

            JsonObject json = options.getAsJsonObject();
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * Tag and items are kept mutually exclusive: setting one removes the other.
         */
        private void applyIngredientString(JsonObject material, String value) {
            if (value.startsWith("#")) {
                applyIngredientTag(material, value.substring(1));
            } else {
                JsonArray items = new JsonArray();
                items.add(value);
                material.add("items", items);
                material.remove("tag");
            }
        }

        private void applyIngredientTag(JsonObject material, String tag) {
            material.addProperty("tag", tag);
            material.remove("items");
        }

        /**
         * A missing or null value removes the field. count goes through getAsInt; nbt must be a
         * primitive here, since getAsString on an object or array throws, and is stored as a
         * string.
         */
        private void applyIngredientField(JsonObject material, String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                material.remove(key);
                return;
            }

            if ("count".equals(key)) {
                material.addProperty(key, value.getAsInt());
            } else {
                material.addProperty(key, value.getAsString());
            }
        }

        /**
         * Any primitive is accepted and stringified, so [1, true] becomes ["1", "true"]; objects
         * and nested arrays throw with the caller's method name in the message.
         */
        private JsonArray copyStringArray(JsonArray source, String methodName) {
            JsonArray items = new JsonArray();
            for (JsonElement element : source) {
                if (!element.isJsonPrimitive()) {
                    throw new IllegalArgumentException(methodName + " expects strings only");
                }
                items.add(element.getAsString());
            }
            return items;
        }
    }

    /**
     * Builder for module entries; besides data setters it registers the module's translation keys
     * and can extract translations embedded in variant data.
     */
    public static class ModuleBuilder extends AbstractBuilder<ModuleBuilder> {
        protected ModuleBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public ModuleBuilder name(String value) {
            return name("zh_cn", value);
        }

        /**
         * Sets the module name and also the module material name when that language has none yet,
         * so materialName() called afterwards overrides the copy.
         */
        public ModuleBuilder name(String language, String value) {
            lang(language, TetraDataUtil.moduleNameKey(entry.getKey()), value);
            String materialNameKey = TetraDataUtil.moduleMaterialNameKey(entry.getKey());
            if (!TetraScriptRegistry.hasTranslation(scope, language, materialNameKey)) {
                lang(language, materialNameKey, value);
            }
            return self();
        }

        public ModuleBuilder materialName(String value) {
            return materialName("zh_cn", value);
        }

        public ModuleBuilder materialName(String language, String value) {
            return lang(language, TetraDataUtil.moduleMaterialNameKey(entry.getKey()), value);
        }

        public ModuleBuilder itemName(String value) {
            return itemName("zh_cn", value);
        }

        public ModuleBuilder itemName(String language, String value) {
            return lang(language, TetraDataUtil.moduleItemNameKey(entry.getKey()), value);
        }

        public ModuleBuilder description(String value) {
            return description("zh_cn", value);
        }

        public ModuleBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.moduleDescriptionKey(entry.getKey()), value);
        }

        public ModuleBuilder prefix(String value) {
            return prefix("zh_cn", value);
        }

        public ModuleBuilder prefix(String language, String value) {
            return lang(language, TetraDataUtil.modulePrefixKey(entry.getKey()), value);
        }

        /**
         * Accepts separate strings or one array; null or no arguments removes slots.
         */
        public ModuleBuilder slots(Object... values) {
            return setStringValues("slots", values);
        }

        public ModuleBuilder addSlot(String value) {
            return addString("slots", value);
        }

        public ModuleBuilder slotSuffixes(Object... values) {
            return setStringValues("slotSuffixes", values);
        }

        public ModuleBuilder addSlotSuffix(String value) {
            return addString("slotSuffixes", value);
        }

        public ModuleBuilder type(String value) {
            return set("type", value);
        }

        public ModuleBuilder improvements(Object... values) {
            return setStringValues("improvements", values);
        }

        public ModuleBuilder addImprovement(String value) {
            return addString("improvements", value);
        }

        public ModuleBuilder renderLayer(String value) {
            return set("renderLayer", value);
        }

        public ModuleBuilder namePriority(String value) {
            return set("namePriority", value);
        }

        public ModuleBuilder prefixPriority(String value) {
            return set("prefixPriority", value);
        }

        public ModuleBuilder tweakKey(String value) {
            return set("tweakKey", value);
        }

        /**
         * Replaces the whole variants array after pulling name, itemName, description and prefix
         * out of each keyed variant into the registry. Unlike most setters, null leaves the
         * existing variants in place.
         */
        public ModuleBuilder variants(Object values) {
            JsonElement json = JsonIO.of(values);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException("variants() expects an array");
            }
            // The deep copy is what gets stripped of translation fields, so the script's own value
            // is left intact.
            setJson("variants", extractVariantTranslations(json.deepCopy()));
            return self();
        }

        /**
         * The empty variant is appended before the builder is returned, so the variant exists in
         * the data even if no setter is called on it.
         */
        public ModuleVariantBuilder addVariant() {
            JsonObject variant = new JsonObject();
            arrayData("variants").add(variant);
            return new ModuleVariantBuilder(this, variant);
        }

        /**
         * A null callback adds nothing; otherwise the variant is appended before the callback
         * runs.
         */
        public ModuleBuilder addVariant(java.util.function.Consumer<ModuleVariantBuilder> callback) {
            if (callback == null) {
                return self();
            }
            ModuleVariantBuilder builder = addVariant();
            callback.accept(builder);
            return self();
        }

        /**
         * Appends one variant object after extracting its translation fields; null is ignored and
         * non-objects throw.
         */
        public ModuleBuilder variantData(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("variantData() expects an object");
            }
            arrayData("variants").add(extractVariantTranslations(json.deepCopy()));
            return self();
        }

        /**
         * Arrays are processed element by element, skipping non-objects; the same element is
         * returned with its translation fields removed.
         */
        private JsonElement extractVariantTranslations(JsonElement json) {
            if (json == null || json.isJsonNull()) {
                return json;
            }
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                for (JsonElement element : array) {
                    if (element != null && element.isJsonObject()) {
                        extractVariantTranslationsFromObject(element.getAsJsonObject());
                    }
                }
                return array;
            }
            if (json.isJsonObject()) {
                extractVariantTranslationsFromObject(json.getAsJsonObject());
            }
            return json;
        }

        /**
         * Without a usable key the translation fields are left in the variant, since there is
         * nothing to register them under.
         */
        private void extractVariantTranslationsFromObject(JsonObject variant) {
            String key = readVariantKey(variant);
            if (key == null) {
                return;
            }

            extractVariantTranslationField(variant, key, "name", null);
            extractVariantTranslationField(variant, key, "itemName", ".item_name");
            extractVariantTranslationField(variant, key, "description", ".description");
            extractVariantTranslationField(variant, key, "prefix", ".prefix");
        }

        /**
         * Non-string or blank keys give null; others are trimmed and normalized with
         * normalizeVariantKey.
         */
        private String readVariantKey(JsonObject variant) {
            JsonElement keyElement = variant.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
                return null;
            }

            String key = keyElement.getAsString().trim();
            return key.isEmpty() ? null : TetraDataUtil.normalizeVariantKey(key);
        }

        /**
         * The field is always removed from the variant. A string is registered as zh_cn; an object
         * maps languages to strings, e.g. {"en_us": "Iron"}; any other value is dropped without
         * registering.
         */
        private void extractVariantTranslationField(JsonObject variant, String key, String fieldName, String suffix) {
            JsonElement translation = variant.remove(fieldName);
            if (translation == null || translation.isJsonNull()) {
                return;
            }

            // Same suffix-to-key mapping as ModuleVariantBuilder.variantTranslationKey, so
            // extracted and builder-set translations share keys.
            String translationKey = suffix == null || suffix.isEmpty()
                ? TetraDataUtil.variantNameKey(key)
                : switch (suffix) {
                    case ".item_name" -> TetraDataUtil.variantItemNameKey(key);
                    case ".description" -> TetraDataUtil.variantDescriptionKey(key);
                    case ".prefix" -> TetraDataUtil.variantPrefixKey(key);
                    default -> TetraDataUtil.variantNameKey(key) + suffix;
                };

            if (translation.isJsonPrimitive() && translation.getAsJsonPrimitive().isString()) {
                TetraScriptRegistry.addTranslation(scope, "zh_cn", translationKey, translation.getAsString());
                return;
            }

            if (!translation.isJsonObject()) {
                return;
            }

            JsonObject translationObject = translation.getAsJsonObject();
            // Language entries whose values are not strings are skipped individually.
            for (Map.Entry<String, JsonElement> languageEntry : translationObject.entrySet()) {
                JsonElement value = languageEntry.getValue();
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    TetraScriptRegistry.addTranslation(scope, languageEntry.getKey(), translationKey, value.getAsString());
                }
            }
        }

        @Override
        protected ModuleBuilder self() {
            return this;
        }

        /**
         * Module data must be an object.
         */
        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("module() data must be a json object");
            }
            return json.deepCopy();
        }
    }

    /**
     * Builder for improvement entries, whose data is an array of objects: index 0 is the base
     * improvement and later elements are level objects or objects appended after a path() move.
     * Translation keys come from the object's key field, or from the entry path, and are moved
     * whenever that source changes.
     */
    public static class ImprovementBuilder extends AbstractBuilder<ImprovementBuilder> {
        /**
         * Object that setters write to when non-null. It is the first object when objectData()
         * created the data, or an appended object after path() moved onto data that appeared with
         * the move; null means setters use the first array element.
         */
        private JsonObject currentObject;

        protected ImprovementBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        /**
         * An object is deep-merged into the current target object and copied back in place, so
         * references held by level and extract builders stay valid. Other values, such as arrays,
         * go through the base merge. Translations follow if the merge changed the key.
         */
        @Override
        public ImprovementBuilder merge(Object data) {
            // Captured before the merge so that name and description registered under the old key
            // can be moved afterwards.
            String previousKey = ownTranslationKey();
            JsonElement json = JsonIO.of(data);
            if (json != null && json.isJsonObject()) {
                JsonObject base = objectData();
                JsonObject merged = JsonMergeUtil.merge(base, json).getAsJsonObject();
                replaceContents(base, merged);
            } else {
                super.merge(data);
            }

            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        public ImprovementBuilder name(String value) {
            return name("zh_cn", value);
        }

        public ImprovementBuilder name(String language, String value) {
            // Passing true lets this create the data when none exists, so the key read is stable.
            return lang(language, TetraDataUtil.improvementNameKey(improvementTranslationKey()), value);
        }

        public ImprovementBuilder description(String value) {
            return description("zh_cn", value);
        }

        public ImprovementBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.improvementDescriptionKey(improvementTranslationKey()), value);
        }

        /**
         * Moves the entry to a normalized folder path and moves name and description translations
         * if the effective key changed.
         */
        public ImprovementBuilder path(String value) {
            String previousKey = improvementTranslationKey(false);
            String oldKey = entry.getKey();
            JsonElement dataBefore = entry.getData();
            // Decides below whether data present after the remap came with the move rather than
            // from this builder.
            boolean hadData = entry.getData() != null && !entry.getData().isJsonNull();
            String newKey = TetraDataUtil.normalizeFolderKey(value);
            TetraScriptRegistry.remapEntryKey(scope, entry, oldKey, newKey);
            // Data that appears only after the remap is kept as it is, and a new object is
            // appended for this builder's setters, so they add to that array instead of editing
            // its first object.
            if (!hadData && entry.getData() != null && !entry.getData().isJsonNull()) {
                currentObject = appendImprovementObject();
            } else if (entry.getData() != dataBefore) {
                // A merge stored new data, so setters go to its first object from now on.
                currentObject = null;
            }
            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        /**
         * Sets the key on the current target object and moves name and description translations
         * from the previous key, e.g. from the entry path to the normalized new key.
         */
        public ImprovementBuilder improvementKey(String value) {
            String previousKey = ownTranslationKey();
            objectData().addProperty("key", TetraDataUtil.normalizeImprovementKey(value));
            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        public ImprovementBuilder level(int value) {
            return set("level", value);
        }

        public ImprovementBuilder group(String value) {
            return set("group", value);
        }

        public ImprovementBuilder durability(double value) {
            return set("durability", value);
        }

        public ImprovementBuilder durabilityMultiplier(double value) {
            return set("durabilityMultiplier", value);
        }

        public ImprovementBuilder integrity(double value) {
            return set("integrity", value);
        }

        public ImprovementBuilder magicCapacity(double value) {
            return set("magicCapacity", value);
        }

        public ImprovementBuilder attributes(Object... values) {
            return setEntries("attributes", "attributes()", values);
        }

        public ImprovementBuilder tools(Object value) {
            return setJson("tools", value);
        }

        public ImprovementBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * With an efficiency the tool is stored as [level, efficiency], without one as the level
         * alone; a null level removes the tool.
         */
        public ImprovementBuilder tool(String key, Object level, Double efficiency) {
            JsonObject tools = nestedObject("tools");
            setTieredValue(tools, key, level, efficiency);
            return self();
        }

        public ImprovementBuilder effects(Object... values) {
            return setEntries("effects", "effects()", values);
        }

        public ImprovementBuilder aspects(Object value) {
            return setJson("aspects", value);
        }

        public ImprovementBuilder tags(Object... values) {
            return setStringValues("tags", values);
        }

        public ImprovementBuilder addTag(String value) {
            return addString("tags", value);
        }

        public ImprovementBuilder rarity(String value) {
            return set("rarity", value);
        }

        public ImprovementBuilder prefixPriority(String value) {
            return set("prefixPriority", value);
        }

        public ImprovementBuilder materials(Object... values) {
            return setStringValues("materials", values);
        }

        public ImprovementBuilder addMaterial(String value) {
            return addString("materials", value);
        }

        public ImprovementBuilder models(Object values) {
            return setJson("models", values);
        }

        /**
         * The value is appended as converted by JsonIO.of; arrayData() goes through the override,
         * so it lands in the current target object.
         */
        public ImprovementBuilder addModel(Object value) {
            arrayData("models").add(JsonIO.of(value));
            return self();
        }

        /**
         * Appends {"location": location} without a render layer.
         */
        public ImprovementBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ImprovementBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * Creates the extract object on first use; the returned builder edits it in place and
         * done() comes back here.
         */
        public ModuleExtractBuilder<ImprovementBuilder> extract() {
            JsonObject extract = nestedObject("extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ImprovementBuilder extract(java.util.function.Consumer<ModuleExtractBuilder<ImprovementBuilder>> callback) {
            if (callback == null) {
                return self();
            }
            ModuleExtractBuilder<ImprovementBuilder> builder = extract();
            callback.accept(builder);
            return self();
        }

        public ImprovementBuilder extractData(Object value) {
            return setJson("extract", value);
        }

        /**
         * A null callback is ignored without creating a level object.
         */
        public ImprovementBuilder atLevel(int value, java.util.function.Consumer<ImprovementLevelBuilder> callback) {
            if (callback == null) {
                return self();
            }
            ImprovementLevelBuilder builder = atLevel(value);
            callback.accept(builder);
            return self();
        }

        /**
         * Returns a builder over the level object with that level, which becomes a new array
         * element if none exists.
         */
        public ImprovementLevelBuilder atLevel(int value) {
            JsonObject levelData = findOrCreateLevelData(value);
            return new ImprovementLevelBuilder(this, levelData);
        }

        /**
         * Searches from index 1 because index 0 is the base object; the first element whose level
         * equals the value is reused. With data [base, {"level": 2}], atLevel(2) reuses element 1
         * and atLevel(3) appends {"level": 3}.
         */
        private JsonObject findOrCreateLevelData(int value) {
            JsonArray array = levelArrayData();
            for (int i = 1; i < array.size(); i++) {
                JsonObject object = TetraDataUtil.jsonObject(array.get(i));
                // Non-object elements are skipped; a level that is not a number makes getAsInt
                // throw.
                if (object != null && object.has("level") && object.get("level").getAsInt() == value) {
                    return object;
                }
            }

            JsonObject object = new JsonObject();
            object.addProperty("level", value);
            array.add(object);
            return object;
        }

        /**
         * objectData() is called for its side effect: it turns missing or object data into an
         * array so the cast below holds.
         */
        private JsonArray levelArrayData() {
            objectData();
            return entry.getData().getAsJsonArray();
        }

        @Override
        protected ImprovementBuilder self() {
            return this;
        }

        /**
         * Normalizes the data into an array with an object at index 0 and returns the target
         * object. Missing data becomes [{}] and that object is remembered as currentObject; an
         * object is wrapped into a one-element array as a deep copy; a first element that is not
         * an object is replaced by a new empty one.
         */
        @Override
        protected JsonObject objectData() {
            // Returned before any shape check, so once set, writes keep going to this object.
            if (currentObject != null) {
                return currentObject;
            }

            if (entry.getData() == null || entry.getData().isJsonNull()) {
                JsonArray array = new JsonArray();
                JsonObject object = new JsonObject();
                array.add(object);
                entry.setData(array);
                currentObject = entry.getData().getAsJsonArray().get(0).getAsJsonObject();
                return currentObject;
            }

            if (entry.getData().isJsonObject()) {
                JsonObject object = entry.getData().getAsJsonObject();
                JsonArray array = new JsonArray();
                array.add(object.deepCopy());
                entry.setData(array);
                // The returned object is the copy stored in the array, so writes reach the entry;
                // currentObject stays unset here.
                return entry.getData().getAsJsonArray().get(0).getAsJsonObject();
            }

            if (!entry.getData().isJsonArray()) {
                throw new IllegalStateException("Improvement entries expect object or array-based data");
            }

            JsonArray array = entry.getData().getAsJsonArray();
            if (array.size() == 0 || !array.get(0).isJsonObject()) {
                JsonObject object = new JsonObject();
                if (array.size() == 0) {
                    array.add(object);
                } else {
                    array.set(0, object);
                }
                return object;
            }
            return array.get(0).getAsJsonObject();
        }

        /**
         * Wraps object data into an array first so the new element has a sibling to sit beside;
         * any other non-array data throws.
         */
        private JsonObject appendImprovementObject() {
            if (entry.getData().isJsonObject()) {
                JsonArray array = new JsonArray();
                array.add(entry.getData().getAsJsonObject().deepCopy());
                entry.setData(array);
            }

            if (!entry.getData().isJsonArray()) {
                throw new IllegalStateException("Improvement entries expect object or array-based data");
            }

            JsonObject object = new JsonObject();
            entry.getData().getAsJsonArray().add(object);
            return object;
        }

        /**
         * Accepts an array as is (copied) and wraps an object into a one-element array, so merged
         * data always has the array shape objectData() expects.
         */
        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (json.isJsonArray()) {
                return json.deepCopy();
            }
            if (json.isJsonObject()) {
                JsonArray array = new JsonArray();
                array.add(json.deepCopy());
                return array;
            }
            throw new IllegalArgumentException("improvement() data must be a json object or array");
        }

        /**
         * Uses ensureObject true, so naming an improvement creates its data if needed.
         */
        private String improvementTranslationKey() {
            return improvementTranslationKey(true);
        }

        /**
         * The translation key is the trimmed "key" of the object setters write to when path()
         * appended one that has a key, else of the base object, when it is a non-blank string,
         * and the entry path otherwise. With ensureObject false, no data is created just to read
         * it.
         */
        private String improvementTranslationKey(boolean ensureObject) {
            JsonObject base = currentObject != null && currentObject.has("key") ? currentObject : improvementBaseObject(ensureObject);
            if (base != null) {
                JsonElement keyElement = base.get("key");
                if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
                    String value = keyElement.getAsString().trim();
                    if (!value.isEmpty()) {
                        return TetraDataUtil.normalizeKey(value);
                    }
                }
            }

            return entry.getKey();
        }

        /**
         * Null while setters write to an object that path() appended and that has no key yet: the
         * translations under the fallback key belong to the first object, so they are not moved.
         */
        private String ownTranslationKey() {
            return currentObject != null && !currentObject.has("key") && currentObject != improvementBaseObject(false)
                    ? null
                    : improvementTranslationKey(false);
        }

        /**
         * Returns the first array element, or the data itself when still an object, without
         * changing anything unless ensureObject is true.
         */
        private JsonObject improvementBaseObject(boolean ensureObject) {
            JsonElement data = entry.getData();
            if (data == null || data.isJsonNull()) {
                return ensureObject ? objectData() : null;
            }

            if (data.isJsonObject()) {
                return data.getAsJsonObject();
            }

            if (!data.isJsonArray()) {
                return ensureObject ? objectData() : null;
            }

            JsonArray array = data.getAsJsonArray();
            if (array.size() == 0 || !array.get(0).isJsonObject()) {
                return ensureObject ? objectData() : null;
            }

            return array.get(0).getAsJsonObject();
        }

        /**
         * Only the name and description keys are moved; null or unchanged keys skip the registry
         * calls.
         */
        private void remapImprovementTranslations(String previousKey, String nextKey) {
            if (previousKey == null || nextKey == null || previousKey.equals(nextKey)) {
                return;
            }

            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementNameKey(previousKey), TetraDataUtil.improvementNameKey(nextKey));
            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementDescriptionKey(previousKey), TetraDataUtil.improvementDescriptionKey(nextKey));
        }
    }

    /**
     * Edits one level object inside the improvement's array by reference; nothing here touches
     * translations.
     */
    public static class ImprovementLevelBuilder {
        private final ImprovementBuilder parent;
        private final JsonObject data;

        protected ImprovementLevelBuilder(ImprovementBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public ImprovementLevelBuilder data(Object value) {
            return merge(value);
        }

        /**
         * Deep-merges the value and then copies the result back into the same object, because the
         * improvement's array holds this instance; assigning the merged copy instead would leave
         * the entry unchanged.
         */
        public ImprovementLevelBuilder merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("atLevel().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        public ImprovementLevelBuilder level(int value) {
            data.addProperty("level", value);
            return this;
        }

        /**
         * Normalized with normalizeKey, the same as improvement keys read for translations.
         */
        public ImprovementLevelBuilder key(String value) {
            data.addProperty("key", TetraDataUtil.normalizeKey(value));
            return this;
        }

        public ImprovementLevelBuilder group(String value) {
            data.addProperty("group", value);
            return this;
        }

        public ImprovementLevelBuilder durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ImprovementLevelBuilder durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ImprovementLevelBuilder integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ImprovementLevelBuilder magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        /**
         * Argument order differs from AbstractBuilder.setEntries: the static helper takes the
         * method name before the key.
         */
        public ImprovementLevelBuilder attributes(Object... values) {
            setEntries(data, "attributes()", "attributes", values);
            return this;
        }

        public ImprovementLevelBuilder tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        public ImprovementLevelBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * Creates tools on first use; stores level alone or [level, efficiency], and a null level
         * removes the entry.
         */
        public ImprovementLevelBuilder tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ImprovementLevelBuilder effects(Object... values) {
            setEntries(data, "effects()", "effects", values);
            return this;
        }

        public ImprovementLevelBuilder aspects(Object value) {
            setJson(data, "aspects", value);
            return this;
        }

        public ImprovementLevelBuilder tags(Object... values) {
            setStringValues(data, "tags", values);
            return this;
        }

        /**
         * Appends without checking for duplicates; the array is created if missing.
         */
        public ImprovementLevelBuilder addTag(String value) {
            arrayData(data, "tags").add(value);
            return this;
        }

        public ImprovementLevelBuilder rarity(String value) {
            data.addProperty("rarity", value);
            return this;
        }

        public ImprovementLevelBuilder prefixPriority(String value) {
            data.addProperty("prefixPriority", value);
            return this;
        }

        public ImprovementLevelBuilder materials(Object... values) {
            setStringValues(data, "materials", values);
            return this;
        }

        public ImprovementLevelBuilder addMaterial(String value) {
            arrayData(data, "materials").add(value);
            return this;
        }

        public ImprovementLevelBuilder models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        public ImprovementLevelBuilder addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ImprovementLevelBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ImprovementLevelBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        public ModuleExtractBuilder<ImprovementLevelBuilder> extract() {
            JsonObject extract = nestedObject(data, "extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ImprovementLevelBuilder extract(java.util.function.Consumer<ModuleExtractBuilder<ImprovementLevelBuilder>> callback) {
            if (callback == null) {
                return this;
            }
            ModuleExtractBuilder<ImprovementLevelBuilder> builder = extract();
            callback.accept(builder);
            return this;
        }

        public ImprovementLevelBuilder extractData(Object value) {
            setJson(data, "extract", value);
            return this;
        }

        /**
         * Returns the same improvement builder that created this level builder.
         */
        public ImprovementBuilder done() {
            return parent;
        }
    }

    /**
     * Edits one variant object inside the module's variants array by reference. Translations set
     * before the variant has a key are held back and registered once key() or merge() supplies
     * one.
     */
    public static class ModuleVariantBuilder {
        private final ModuleBuilder parent;
        private final JsonObject data;
        /**
         * Maps a suffix ("" for the plain name) to a map from language to text, in insertion
         * order. A second call for the same suffix and language replaces the held value. Entries
         * are registered and cleared on the first key; if no key is ever set they are never
         * registered.
         */
        private final Map<String, Map<String, String>> pendingTranslations = new LinkedHashMap<>();

        protected ModuleVariantBuilder(ModuleBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public ModuleVariantBuilder data(Object value) {
            return merge(value);
        }

        /**
         * The key is read before the merge so translations under the old key can be moved.
         * Afterwards the key is normalized, translations moved and pending ones flushed; a null
         * value returns before any of this.
         */
        public ModuleVariantBuilder merge(Object value) {
            String previousKey = currentVariantKey();
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("variant().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            // Copies the merged result into the same object the module's array holds, keeping the
            // variant in place.
            replaceContents(data, merged);
            normalizeVariantKeyInData();
            remapVariantTranslations(previousKey, currentVariantKey());
            flushPendingTranslations();
            return this;
        }

        /**
         * Normalizes the key, moves all four translation kinds from a previous key, and registers
         * pending translations under the new one.
         */
        public ModuleVariantBuilder key(String value) {
            String previousKey = currentVariantKey();
            data.addProperty("key", TetraDataUtil.normalizeVariantKey(value));
            remapVariantTranslations(previousKey, currentVariantKey());
            flushPendingTranslations();
            return this;
        }

        public ModuleVariantBuilder name(String value) {
            return name("zh_cn", value);
        }

        public ModuleVariantBuilder name(String language, String value) {
            // A null suffix means the plain name key.
            return variantLang(language, null, value);
        }

        public ModuleVariantBuilder itemName(String value) {
            return itemName("zh_cn", value);
        }

        public ModuleVariantBuilder itemName(String language, String value) {
            return variantLang(language, ".item_name", value);
        }

        public ModuleVariantBuilder description(String value) {
            return description("zh_cn", value);
        }

        public ModuleVariantBuilder description(String language, String value) {
            return variantLang(language, ".description", value);
        }

        public ModuleVariantBuilder prefix(String value) {
            return prefix("zh_cn", value);
        }

        public ModuleVariantBuilder prefix(String language, String value) {
            return variantLang(language, ".prefix", value);
        }

        /**
         * One string or an array; null removes materials.
         */
        public ModuleVariantBuilder materials(Object values) {
            setStringArrayLike(data, "materials", values);
            return this;
        }

        public ModuleVariantBuilder addMaterial(String value) {
            arrayData(data, "materials").add(value);
            return this;
        }

        public ModuleVariantBuilder category(String value) {
            data.addProperty("category", value);
            return this;
        }

        public ModuleVariantBuilder durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ModuleVariantBuilder durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ModuleVariantBuilder integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ModuleVariantBuilder magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        public ModuleVariantBuilder attributes(Object... values) {
            setEntries(data, "attributes()", "attributes", values);
            return this;
        }

        public ModuleVariantBuilder tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        public ModuleVariantBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        public ModuleVariantBuilder tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ModuleVariantBuilder effects(Object... values) {
            setEntries(data, "effects()", "effects", values);
            return this;
        }

        public ModuleVariantBuilder aspects(Object value) {
            setJson(data, "aspects", value);
            return this;
        }

        public ModuleVariantBuilder tags(Object values) {
            setStringArrayLike(data, "tags", values);
            return this;
        }

        public ModuleVariantBuilder addTag(String value) {
            arrayData(data, "tags").add(value);
            return this;
        }

        public ModuleVariantBuilder rarity(String value) {
            data.addProperty("rarity", value);
            return this;
        }

        /**
         * Stored as given; null removes glyph.
         */
        public ModuleVariantBuilder glyph(Object value) {
            setJson(data, "glyph", value);
            return this;
        }

        /**
         * Replaces glyph with an object holding only the texture coordinates, dropping a tint set
         * earlier.
         */
        public ModuleVariantBuilder glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        public ModuleVariantBuilder glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureLocation", textureLocation);
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        /**
         * Creates glyph if missing and sets only its tint, so it can follow glyph(x, y) without
         * losing the coordinates.
         */
        public ModuleVariantBuilder glyphTint(String value) {
            JsonObject glyph = nestedObject(data, "glyph");
            glyph.addProperty("tint", TetraColorUtil.resolve(value));
            return this;
        }

        public ModuleVariantBuilder prefixPriority(String value) {
            data.addProperty("prefixPriority", value);
            return this;
        }

        public ModuleVariantBuilder models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        public ModuleVariantBuilder addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ModuleVariantBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ModuleVariantBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        public ModuleExtractBuilder<ModuleVariantBuilder> extract() {
            JsonObject extract = nestedObject(data, "extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ModuleVariantBuilder extract(java.util.function.Consumer<ModuleExtractBuilder<ModuleVariantBuilder>> callback) {
            if (callback == null) {
                return this;
            }
            ModuleExtractBuilder<ModuleVariantBuilder> builder = extract();
            callback.accept(builder);
            return this;
        }

        public ModuleVariantBuilder extractData(Object value) {
            setJson(data, "extract", value);
            return this;
        }

        /**
         * Returns the module builder that created this variant.
         */
        public ModuleBuilder done() {
            return parent;
        }

        /**
         * A blank or non-string key is left as it is; only usable keys are rewritten in normalized
         * form.
         */
        private void normalizeVariantKeyInData() {
            JsonElement keyElement = data.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
                return;
            }

            String key = keyElement.getAsString().trim();
            if (!key.isEmpty()) {
                data.addProperty("key", TetraDataUtil.normalizeVariantKey(key));
            }
        }

        /**
         * Same reading rules as ModuleBuilder.readVariantKey: non-string or blank gives null.
         */
        private String currentVariantKey() {
            JsonElement keyElement = data.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
                return null;
            }

            String key = keyElement.getAsString().trim();
            return key.isEmpty() ? null : TetraDataUtil.normalizeVariantKey(key);
        }

        /**
         * Registers at once when a key exists. Otherwise the text is held: name("Iron") before any
         * key stores {"": {"zh_cn": "Iron"}}, and a later key("iron") registers it under
         * variantNameKey of the normalized key.
         */
        private ModuleVariantBuilder variantLang(String language, String suffix, String value) {
            String key = currentVariantKey();
            if (key == null) {
                // The empty string stands for the name suffix because null is not used as a map
                // key here.
                pendingTranslations.computeIfAbsent(suffix == null ? "" : suffix, ignored -> new LinkedHashMap<>())
                    .put(language, value);
                return this;
            }

            TetraScriptRegistry.addTranslation(parent.scope, language, variantTranslationKey(key, suffix), value);
            return this;
        }

        /**
         * Runs after each key change; pending text is registered under the current key in the
         * order it was given, then cleared so it is not registered twice.
         */
        private void flushPendingTranslations() {
            String key = currentVariantKey();
            if (key == null || pendingTranslations.isEmpty()) {
                return;
            }

            for (Map.Entry<String, Map<String, String>> suffixEntry : pendingTranslations.entrySet()) {
                for (Map.Entry<String, String> languageEntry : suffixEntry.getValue().entrySet()) {
                    TetraScriptRegistry.addTranslation(
                        parent.scope,
                        languageEntry.getKey(),
                        variantTranslationKey(key, suffixEntry.getKey()),
                        languageEntry.getValue()
                    );
                }
            }
            pendingTranslations.clear();
        }

        /**
         * Moves all four translation kinds; null on either side or an unchanged key does nothing.
         */
        private void remapVariantTranslations(String previousKey, String nextKey) {
            if (previousKey == null || nextKey == null || previousKey.equals(nextKey)) {
                return;
            }

            remapVariantTranslation(previousKey, nextKey, null);
            remapVariantTranslation(previousKey, nextKey, ".item_name");
            remapVariantTranslation(previousKey, nextKey, ".description");
            remapVariantTranslation(previousKey, nextKey, ".prefix");
        }

        private void remapVariantTranslation(String previousKey, String nextKey, String suffix) {
            TetraScriptRegistry.remapTranslation(
                parent.scope,
                variantTranslationKey(previousKey, suffix),
                variantTranslationKey(nextKey, suffix)
            );
        }

        /**
         * Known suffixes map to their dedicated TetraDataUtil keys; any other suffix is appended
         * to the name key.
         */
        private String variantTranslationKey(String key, String suffix) {
            if (suffix == null || suffix.isEmpty()) {
                return TetraDataUtil.variantNameKey(key);
            }
            return switch (suffix) {
                case ".item_name" -> TetraDataUtil.variantItemNameKey(key);
                case ".description" -> TetraDataUtil.variantDescriptionKey(key);
                case ".prefix" -> TetraDataUtil.variantPrefixKey(key);
                default -> TetraDataUtil.variantNameKey(key) + suffix;
            };
        }
    }

    /**
     * Shared extract builder for improvements, level objects and variants; P is the type done()
     * returns, so chains continue on the builder that opened it.
     */
    public static class ModuleExtractBuilder<P> {
        private final P parent;
        private final JsonObject data;

        protected ModuleExtractBuilder(P parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public ModuleExtractBuilder<P> data(Object value) {
            return merge(value);
        }

        /**
         * Merges into the same extract object the parent holds, then copies the result back in
         * place so the parent's data sees it.
         */
        public ModuleExtractBuilder<P> merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("extract().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * Each of the attribute and effect setters takes the normalizeEntries forms and replaces
         * that field; no values removes it.
         */
        public ModuleExtractBuilder<P> primaryAttributes(Object... values) {
            setEntries(data, "primaryAttributes()", "primaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> secondaryAttributes(Object... values) {
            setEntries(data, "secondaryAttributes()", "secondaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> tertiaryAttributes(Object... values) {
            setEntries(data, "tertiaryAttributes()", "tertiaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> primaryEffects(Object... values) {
            setEntries(data, "primaryEffects()", "primaryEffects", values);
            return this;
        }

        public ModuleExtractBuilder<P> secondaryEffects(Object... values) {
            setEntries(data, "secondaryEffects()", "secondaryEffects", values);
            return this;
        }

        public ModuleExtractBuilder<P> tertiaryEffects(Object... values) {
            setEntries(data, "tertiaryEffects()", "tertiaryEffects", values);
            return this;
        }

        public ModuleExtractBuilder<P> durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ModuleExtractBuilder<P> durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ModuleExtractBuilder<P> integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ModuleExtractBuilder<P> magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        public ModuleExtractBuilder<P> tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        public ModuleExtractBuilder<P> tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * Creates tools on first use; level alone or [level, efficiency]; null level removes the
         * entry.
         */
        public ModuleExtractBuilder<P> tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ModuleExtractBuilder<P> glyph(Object value) {
            setJson(data, "glyph", value);
            return this;
        }

        /**
         * Replaces glyph, dropping a tint set earlier by glyphTint().
         */
        public ModuleExtractBuilder<P> glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        public ModuleExtractBuilder<P> glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureLocation", textureLocation);
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        /**
         * Creates glyph if missing and sets only its tint.
         */
        public ModuleExtractBuilder<P> glyphTint(String value) {
            JsonObject glyph = nestedObject(data, "glyph");
            glyph.addProperty("tint", TetraColorUtil.resolve(value));
            return this;
        }

        public ModuleExtractBuilder<P> models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        public ModuleExtractBuilder<P> addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ModuleExtractBuilder<P> addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ModuleExtractBuilder<P> addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * Accepts separate strings or one array; null or no values removes the field.
         */
        public ModuleExtractBuilder<P> availableTextures(Object... values) {
            setStringValues(data, "availableTextures", values);
            return this;
        }

        public ModuleExtractBuilder<P> addAvailableTexture(String value) {
            arrayData(data, "availableTextures").add(value);
            return this;
        }

        public P done() {
            return parent;
        }
    }

    /**
     * Builder for schematic entries: object data, translation keys derived from the entry key, and
     * child builders for requirements and outcomes.
     */
    public static class SchematicBuilder extends AbstractBuilder<SchematicBuilder> {
        protected SchematicBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public SchematicBuilder name(String value) {
            return name("zh_cn", value);
        }

        public SchematicBuilder name(String language, String value) {
            return lang(language, TetraDataUtil.schematicNameKey(entry.getKey()), value);
        }

        public SchematicBuilder description(String value) {
            return description("zh_cn", value);
        }

        public SchematicBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.schematicDescriptionKey(entry.getKey()), value);
        }

        public SchematicBuilder slot(int slotNumber, String value) {
            return slot("zh_cn", slotNumber, value);
        }

        /**
         * The slot number is part of the translation key built by schematicSlotKey.
         */
        public SchematicBuilder slot(String language, int slotNumber, String value) {
            return lang(language, TetraDataUtil.schematicSlotKey(entry.getKey(), slotNumber), value);
        }

        public SchematicBuilder localizationKey(String value) {
            return set("localizationKey", value);
        }

        public SchematicBuilder slots(Object... values) {
            return setStringValues("slots", values);
        }

        public SchematicBuilder addSlot(String value) {
            return addString("slots", value);
        }

        public SchematicBuilder keySuffixes(Object... values) {
            return setStringValues("keySuffixes", values);
        }

        public SchematicBuilder addKeySuffix(String value) {
            return addString("keySuffixes", value);
        }

        public SchematicBuilder materialSlotCount(int value) {
            return set("materialSlotCount", value);
        }

        public SchematicBuilder repair() {
            return repair(true);
        }

        public SchematicBuilder repair(boolean value) {
            return set("repair", value);
        }

        public SchematicBuilder hone() {
            return hone(true);
        }

        public SchematicBuilder hone(boolean value) {
            return set("hone", value);
        }

        /**
         * Replaces any existing requirement with an empty object at once, so the returned builder
         * writes into the stored object.
         */
        public SchematicRequirementBuilder<SchematicBuilder> requirement() {
            JsonObject requirement = new JsonObject();
            objectData().add("requirement", requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        /**
         * The requirement is built detached and stored only if the callback wrote at least one
         * field; an empty callback leaves any existing requirement untouched.
         */
        public SchematicBuilder requirement(java.util.function.Consumer<SchematicRequirementBuilder<SchematicBuilder>> callback) {
            if (callback == null) {
                return self();
            }

            JsonObject requirement = new JsonObject();
            SchematicRequirementBuilder<SchematicBuilder> builder = new SchematicRequirementBuilder<>(this, requirement);
            callback.accept(builder);
            if (!requirement.entrySet().isEmpty()) {
                objectData().add("requirement", requirement);
            }
            return self();
        }

        public SchematicBuilder materialRevealSlot(int value) {
            return set("materialRevealSlot", value);
        }

        public SchematicBuilder displayType(String value) {
            return set("displayType", value);
        }

        public SchematicBuilder rarity(String value) {
            return set("rarity", value);
        }

        public SchematicBuilder glyph(Object value) {
            return setJson("glyph", value);
        }

        /**
         * Replaces glyph with an object holding only the coordinates.
         */
        public SchematicBuilder glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        public SchematicBuilder glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            glyph.addProperty("textureLocation", textureLocation);
            return glyph(glyph);
        }

        public SchematicBuilder translation(Object value) {
            return setJson("translation", value);
        }

        public SchematicBuilder preview(String value) {
            return set("preview", value);
        }

        public SchematicBuilder applicableMaterials(Object... values) {
            return setStringValues("applicableMaterials", values);
        }

        public SchematicBuilder addApplicableMaterial(String value) {
            return addString("applicableMaterials", value);
        }

        /**
         * Replaces the whole outcomes array with a deep copy; unlike ModuleBuilder.variants(),
         * null removes the field. No translation fields are extracted.
         */
        public SchematicBuilder outcomes(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                objectData().remove("outcomes");
                return self();
            }
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException("outcomes() expects an array");
            }
            objectData().add("outcomes", json.deepCopy());
            return self();
        }

        /**
         * The empty outcome is appended before the builder is returned, so it exists even if no
         * setter is called.
         */
        public SchematicOutcomeBuilder addOutcome() {
            JsonObject outcome = new JsonObject();
            arrayData("outcomes").add(outcome);
            return new SchematicOutcomeBuilder(this, outcome);
        }

        public SchematicBuilder addOutcome(java.util.function.Consumer<SchematicOutcomeBuilder> callback) {
            if (callback == null) {
                return self();
            }
            SchematicOutcomeBuilder builder = addOutcome();
            callback.accept(builder);
            return self();
        }

        /**
         * Appends one outcome as a deep copy; null is ignored and non-objects throw.
         */
        public SchematicBuilder outcomeData(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("outcomeData() expects an object");
            }
            arrayData("outcomes").add(json.deepCopy());
            return self();
        }

        @Override
        protected SchematicBuilder self() {
            return this;
        }

        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("schematic() data must be a json object");
            }
            return json.deepCopy();
        }
    }

    /**
     * Edits one outcome object in the schematic's outcomes array by reference. Its ingredient
     * handling mirrors MaterialBuilder's, but without auto-keying and with nbt kept as any JSON
     * value rather than a string.
     */
    public static class SchematicOutcomeBuilder {
        private final SchematicBuilder parent;
        private final JsonObject data;

        protected SchematicOutcomeBuilder(SchematicBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public SchematicOutcomeBuilder data(Object value) {
            return merge(value);
        }

        /**
         * Copies the merged result into the same outcome object the schematic holds.
         */
        public SchematicOutcomeBuilder merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().merge() expects an object");
            }

            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * A single string becomes a one-element array and a single array is checked element by
         * element; several arguments are stringified with nulls skipped. For example
         * materials("a", "b") stores ["a", "b"], and materials(["a", {}]) throws.
         */
        public SchematicOutcomeBuilder materials(Object... values) {
            JsonElement json = normalizeStringValues(values);
            if (json == null || json.isJsonNull()) {
                data.remove("materials");
                return this;
            }

            JsonArray array = new JsonArray();
            if (json.isJsonPrimitive()) {
                array.add(json.getAsString());
            } else if (json.isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray()) {
                    if (!element.isJsonPrimitive()) {
                        throw new IllegalArgumentException("materials() expects strings only");
                    }
                    array.add(element.getAsString());
                }
            } else {
                throw new IllegalArgumentException("materials() expects a string or array of strings");
            }

            data.add("materials", array);
            return this;
        }

        /**
         * Appends a string to materials, creating the array if missing.
         */
        public SchematicOutcomeBuilder addMaterialReference(String value) {
            arrayData("materials").add(value);
            return this;
        }

        public SchematicOutcomeBuilder item(String value) {
            return ingredient(value);
        }

        public SchematicOutcomeBuilder item(String value, int count) {
            return ingredient(value, count);
        }

        public SchematicOutcomeBuilder items(Object values) {
            return ingredient(values);
        }

        public SchematicOutcomeBuilder itemTag(String value) {
            return ingredient("#" + value);
        }

        /**
         * Sets count inside material directly; a later string or array ingredient clears it again.
         */
        public SchematicOutcomeBuilder ingredientCount(int value) {
            JsonObject material = nestedObject("material");
            material.addProperty("count", value);
            return this;
        }

        /**
         * Stores any JSON as nbt, including objects; null removes it.
         */
        public SchematicOutcomeBuilder ingredientNbt(Object value) {
            JsonObject material = nestedObject("material");
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                material.remove("nbt");
            } else {
                material.add("nbt", json.deepCopy());
            }
            return this;
        }

        public SchematicOutcomeBuilder ingredient(String value) {
            return ingredient((Object) value, null);
        }

        public SchematicOutcomeBuilder ingredient(String value, int count) {
            JsonObject options = new JsonObject();
            options.addProperty("count", count);
            return ingredient(value, options);
        }

        public SchematicOutcomeBuilder ingredient(String value, Object options) {
            return ingredient((Object) value, options);
        }

        public SchematicOutcomeBuilder ingredient(Object value) {
            return ingredient(value, null);
        }

        /**
         * A null definition removes material; otherwise the definition sets items or tag and the
         * options override count and nbt, as in MaterialBuilder.ingredient.
         */
        public SchematicOutcomeBuilder ingredient(Object value, Object options) {
            JsonElement definition = JsonIO.of(value);
            JsonElement extraOptions = JsonIO.of(options);
            if (definition == null || definition.isJsonNull()) {
                data.remove("material");
                return this;
            }

            JsonObject material = nestedObject("material");
            applyIngredientDefinition(material, definition);
            applyIngredientOptions(material, extraOptions);
            return this;
        }

        public SchematicOutcomeBuilder materialSlot(int value) {
            data.addProperty("materialSlot", value);
            return this;
        }

        public SchematicOutcomeBuilder experienceCost(double value) {
            data.addProperty("experienceCost", value);
            return this;
        }

        public SchematicOutcomeBuilder countFactor(double value) {
            data.addProperty("countFactor", value);
            return this;
        }

        public SchematicOutcomeBuilder countOffset(double value) {
            data.addProperty("countOffset", value);
            return this;
        }

        public SchematicOutcomeBuilder toolFactor(double value) {
            data.addProperty("toolFactor", value);
            return this;
        }

        public SchematicOutcomeBuilder toolOffset(double value) {
            data.addProperty("toolOffset", value);
            return this;
        }

        public SchematicOutcomeBuilder requiredTools(Object value) {
            setJson("requiredTools", value);
            return this;
        }

        /**
         * A Number is stored as a number, anything else through String.valueOf.
         */
        public SchematicOutcomeBuilder requiredTool(String key, Object value) {
            JsonObject tools = nestedObject("requiredTools");
            if (value instanceof Number number) {
                tools.addProperty(key, number);
            } else {
                tools.addProperty(key, String.valueOf(value));
            }
            return this;
        }

        /**
         * Sets moduleKey and moduleVariant in one call.
         */
        public SchematicOutcomeBuilder module(String value, String variant) {
            return moduleKey(value).moduleVariant(variant);
        }

        public SchematicOutcomeBuilder moduleKey(String value) {
            data.addProperty("moduleKey", value);
            return this;
        }

        public SchematicOutcomeBuilder moduleVariant(String value) {
            data.addProperty("moduleVariant", value);
            return this;
        }

        public SchematicOutcomeBuilder improvements(Object value) {
            setJson("improvements", value);
            return this;
        }

        /**
         * Adds or overwrites one improvement level inside the improvements object.
         */
        public SchematicOutcomeBuilder improvement(String key, int level) {
            JsonObject improvements = nestedObject("improvements");
            improvements.addProperty(key, level);
            return this;
        }

        public SchematicOutcomeBuilder hidden() {
            return hidden(true);
        }

        public SchematicOutcomeBuilder hidden(boolean value) {
            data.addProperty("hidden", value);
            return this;
        }

        public SchematicBuilder done() {
            return parent;
        }

        /**
         * Local versions of the helpers below act on this outcome's object rather than on the
         * schematic's data.
         */
        private JsonObject nestedObject(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonObject nested = new JsonObject();
                data.add(key, nested);
                return nested;
            }
            if (!element.isJsonObject()) {
                throw new IllegalStateException(key + " must be a json object");
            }
            return element.getAsJsonObject();
        }

        private JsonArray arrayData(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                data.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        private void setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                data.remove(key);
            } else {
                data.add(key, json.deepCopy());
            }
        }

        /**
         * Same shapes and rules as MaterialBuilder.applyIngredientDefinition, with error messages
         * naming addOutcome().ingredient().
         */
        private void applyIngredientDefinition(JsonObject material, JsonElement definition) {
            if (definition.isJsonPrimitive()) {
                applyIngredientString(material, definition.getAsString());
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (definition.isJsonArray()) {
                material.add("items", copyStringArray(definition.getAsJsonArray(), "addOutcome().ingredient()"));
                material.remove("tag");
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (!definition.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().ingredient() expects a string, array, or object");
            }

            JsonObject json = definition.getAsJsonObject();
            if (json.has("item")) {
                applyIngredientString(material, json.get("item").getAsString());
            } else if (json.has("items")) {
                JsonElement items = json.get("items");
                if (!items.isJsonArray()) {
                    throw new IllegalArgumentException("addOutcome().ingredient().items must be an array of strings");
                }
                material.add("items", copyStringArray(items.getAsJsonArray(), "addOutcome().ingredient().items"));
                material.remove("tag");
            } else if (json.has("tag")) {
                applyIngredientTag(material, json.get("tag").getAsString());
            } else {
                throw new IllegalArgumentException("addOutcome().ingredient() object must contain item, items, or tag");
            }

            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * A number is taken as count; an object applies count and nbt, removing whichever is
         * absent.
         */
        private void applyIngredientOptions(JsonObject material, JsonElement options) {
            if (options == null || options.isJsonNull()) {
                return;
            }

            if (options.isJsonPrimitive()) {
                if (!options.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("addOutcome().ingredient() options must be a count number or object");
                }
                material.addProperty("count", options.getAsInt());
                return;
            }

            if (!options.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().ingredient() options must be a count number or object");
            }

            JsonObject json = options.getAsJsonObject();
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        private void applyIngredientString(JsonObject material, String value) {
            if (value.startsWith("#")) {
                applyIngredientTag(material, value.substring(1));
            } else {
                JsonArray items = new JsonArray();
                items.add(value);
                material.add("items", items);
                material.remove("tag");
            }
        }

        private void applyIngredientTag(JsonObject material, String tag) {
            material.addProperty("tag", tag);
            material.remove("items");
        }

        /**
         * Unlike the material version, nbt keeps its JSON type through a deep copy, so objects are
         * accepted.
         */
        private void applyIngredientField(JsonObject material, String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                material.remove(key);
                return;
            }

            if ("count".equals(key)) {
                material.addProperty(key, value.getAsInt());
            } else {
                material.add(key, value.deepCopy());
            }
        }

        private JsonArray copyStringArray(JsonArray source, String methodName) {
            JsonArray items = new JsonArray();
            for (JsonElement element : source) {
                if (!element.isJsonPrimitive()) {
                    throw new IllegalArgumentException(methodName + " expects strings only");
                }
                items.add(element.getAsString());
            }
            return items;
        }

        /**
         * Empties the target and refills it from the replacement, keeping the target instance that
         * the parent's data holds. Keys are collected first because removing while iterating the
         * key set would modify it during iteration.
         */
        private void replaceContents(JsonObject target, JsonObject replacement) {
            JsonArray keys = new JsonArray();
            target.keySet().forEach(keys::add);
            for (JsonElement key : keys) {
                target.remove(key.getAsString());
            }
            replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
        }
    }

    /**
     * Builds one requirement object. Nesting through requirement() and addRequirement() gives
     * builders whose parent is this builder, so done() climbs one level at a time.
     */
    public static class SchematicRequirementBuilder<P> {
        private final P parent;
        private final JsonObject data;

        protected SchematicRequirementBuilder(P parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public SchematicRequirementBuilder<P> data(Object value) {
            return merge(value);
        }

        public SchematicRequirementBuilder<P> merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("requirement().merge() expects an object");
            }

            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * Free-form type; the shortcut methods below set the tetra: types they name.
         */
        public SchematicRequirementBuilder<P> type(String value) {
            data.addProperty("type", value);
            return this;
        }

        /**
         * Sets only the type; sub-requirements are added with addRequirement().
         */
        public SchematicRequirementBuilder<P> and() {
            return type("tetra:and");
        }

        public SchematicRequirementBuilder<P> or() {
            return type("tetra:or");
        }

        public SchematicRequirementBuilder<P> not() {
            return type("tetra:not");
        }

        public SchematicRequirementBuilder<P> never() {
            return type("tetra:never");
        }

        /**
         * Sets both the type and the field, so the call alone forms a complete requirement of that
         * type.
         */
        public SchematicRequirementBuilder<P> slot(String value) {
            type("tetra:slot");
            data.addProperty("slot", value);
            return this;
        }

        public SchematicRequirementBuilder<P> module(String value) {
            type("tetra:module");
            data.addProperty("module", value);
            return this;
        }

        /**
         * Sets type, module and variant.
         */
        public SchematicRequirementBuilder<P> module(String value, String variant) {
            module(value);
            return variant(variant);
        }

        public SchematicRequirementBuilder<P> variant(String value) {
            data.addProperty("variant", value);
            return this;
        }

        /**
         * Plain field setters such as this one leave the type unchanged, for use with type() or
         * after a typed shortcut.
         */
        public SchematicRequirementBuilder<P> material(String value) {
            data.addProperty("material", value);
            return this;
        }

        public SchematicRequirementBuilder<P> acceptsImprovement(String value) {
            type("tetra:accepts_improvement");
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * Sets type, improvement and an integer level.
         */
        public SchematicRequirementBuilder<P> acceptsImprovement(String value, int level) {
            return acceptsImprovement(value).level(level);
        }

        public SchematicRequirementBuilder<P> hasImprovement(String value) {
            type("tetra:improvement");
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * The level may be any JSON value, e.g. a number or a {"min", "max"} object; null removes
         * it.
         */
        public SchematicRequirementBuilder<P> hasImprovement(String value, Object level) {
            return hasImprovement(value).level(level);
        }

        public SchematicRequirementBuilder<P> aspect(String value) {
            type("tetra:aspect");
            data.addProperty("aspect", value);
            return this;
        }

        public SchematicRequirementBuilder<P> aspect(String value, Object level) {
            return aspect(value).level(level);
        }

        /**
         * Writes the same value to both feature and flag.
         */
        public SchematicRequirementBuilder<P> featureFlag(String value) {
            type("tetra:feature_flag");
            data.addProperty("feature", value);
            data.addProperty("flag", value);
            return this;
        }

        public SchematicRequirementBuilder<P> perk(String value) {
            type("tetra:perk");
            data.addProperty("perk", value);
            return this;
        }

        public SchematicRequirementBuilder<P> perk(String value, Object level) {
            return perk(value).level(level);
        }

        /**
         * Stores the value under key.
         */
        public SchematicRequirementBuilder<P> locked(String value) {
            type("tetra:locked");
            data.addProperty("key", value);
            return this;
        }

        public SchematicRequirementBuilder<P> flag(String value) {
            data.addProperty("flag", value);
            return this;
        }

        public SchematicRequirementBuilder<P> feature(String value) {
            data.addProperty("feature", value);
            return this;
        }

        public SchematicRequirementBuilder<P> key(String value) {
            data.addProperty("key", value);
            return this;
        }

        public SchematicRequirementBuilder<P> improvement(String value) {
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * Any JSON value; null removes level.
         */
        public SchematicRequirementBuilder<P> level(Object value) {
            setJson("level", value);
            return this;
        }

        public SchematicRequirementBuilder<P> level(int value) {
            data.addProperty("level", value);
            return this;
        }

        /**
         * Stores level as {"min": min, "max": max}.
         */
        public SchematicRequirementBuilder<P> level(int min, int max) {
            JsonObject predicate = new JsonObject();
            predicate.addProperty("min", min);
            predicate.addProperty("max", max);
            data.add("level", predicate);
            return this;
        }

        /**
         * Replaces the whole requirements array; null removes it.
         */
        public SchematicRequirementBuilder<P> requirements(Object value) {
            setJson("requirements", value);
            return this;
        }

        /**
         * Appends the empty requirement immediately, so it exists even if nothing is set on it.
         */
        public SchematicRequirementBuilder<SchematicRequirementBuilder<P>> addRequirement() {
            JsonObject requirement = new JsonObject();
            arrayData("requirements").add(requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        /**
         * Builds the child detached and appends it only if the callback wrote at least one field.
         */
        public SchematicRequirementBuilder<P> addRequirement(java.util.function.Consumer<SchematicRequirementBuilder<SchematicRequirementBuilder<P>>> callback) {
            if (callback == null) {
                return this;
            }

            JsonObject requirement = new JsonObject();
            SchematicRequirementBuilder<SchematicRequirementBuilder<P>> builder = new SchematicRequirementBuilder<>(this, requirement);
            callback.accept(builder);
            if (!requirement.entrySet().isEmpty()) {
                arrayData("requirements").add(requirement);
            }
            return this;
        }

        /**
         * Replaces any single nested requirement with an empty object at once.
         */
        public SchematicRequirementBuilder<SchematicRequirementBuilder<P>> requirement() {
            JsonObject requirement = new JsonObject();
            data.add("requirement", requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        /**
         * Stores the nested requirement only if the callback wrote something, leaving an existing
         * one untouched otherwise.
         */
        public SchematicRequirementBuilder<P> requirement(java.util.function.Consumer<SchematicRequirementBuilder<SchematicRequirementBuilder<P>>> callback) {
            if (callback == null) {
                return this;
            }

            JsonObject requirement = new JsonObject();
            SchematicRequirementBuilder<SchematicRequirementBuilder<P>> builder = new SchematicRequirementBuilder<>(this, requirement);
            callback.accept(builder);
            if (!requirement.entrySet().isEmpty()) {
                data.add("requirement", requirement);
            }
            return this;
        }

        /**
         * Returns the builder or schematic that opened this requirement.
         */
        public P done() {
            return parent;
        }

        private JsonArray arrayData(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                data.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        private void setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                data.remove(key);
            } else {
                data.add(key, json.deepCopy());
            }
        }

        /**
         * Clears and refills the same object so the parent's reference keeps seeing the merged
         * data.
         */
        private void replaceContents(JsonObject target, JsonObject replacement) {
            JsonArray keys = new JsonArray();
            target.keySet().forEach(keys::add);
            for (JsonElement key : keys) {
                target.remove(key.getAsString());
            }
            replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
        }
    }

    /**
     * Base for entry builders. T is the concrete builder, so inherited setters return it for
     * chaining; subclasses decide the data shape by overriding objectData() and validate merged
     * JSON in normalizeJson().
     */
    public abstract static class AbstractBuilder<T extends AbstractBuilder<T>> {
        protected final TetraScriptRegistry.Scope scope;
        protected final ScriptedTetraEntry entry;

        protected AbstractBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            this.scope = scope;
            this.entry = entry;
        }

        public T data(Object data) {
            return merge(data);
        }

        /**
         * Null input is ignored. Otherwise the value is validated and copied by the subclass's
         * normalizeJson before the entry merges it, so a MaterialBuilder rejects an array here.
         */
        public T merge(Object data) {
            JsonElement json = JsonIO.of(data);
            if (json == null || json.isJsonNull()) {
                return self();
            }

            entry.merge(normalizeJson(json));
            return self();
        }

        public T mergeExisting() {
            return mergeExisting(true);
        }

        /**
         * Only stores the flag on the entry; its effect is decided by the registry.
         */
        public T mergeExisting(boolean enabled) {
            entry.setMergeExisting(enabled);
            return self();
        }

        public T copyFrom(String sourceKey) {
            entry.setCopyFromKey(sourceKey);
            return self();
        }

        public T replace() {
            return replace(true);
        }

        /**
         * Sets the replace flag on object data, creating an empty object when there is none.
         * Improvement entries hold an array once any setter has run, so there this throws.
         */
        public T replace(boolean enabled) {
            JsonObject object;
            if (entry.getData() == null) {
                object = new JsonObject();
                entry.setData(object);
                object = entry.getData().getAsJsonObject();
            } else if (entry.getData().isJsonObject()) {
                object = entry.getData().getAsJsonObject();
            } else {
                throw new IllegalStateException("replace() can only be used on object-based tetra entries");
            }

            object.addProperty("replace", enabled);
            return self();
        }

        public T lang(String fullKey, String value) {
            return lang("zh_cn", fullKey, value);
        }

        public T lang(String language, String fullKey, String value) {
            TetraScriptRegistry.addTranslation(scope, language, fullKey, value);
            return self();
        }

        protected abstract T self();

        protected abstract JsonElement normalizeJson(JsonElement json);

        /**
         * Null, non-array and wrong-length input all throw, with the method name in the message;
         * element types are checked by the caller.
         */
        protected JsonArray requireArray(Object values, int expectedLength, String methodName) {
            JsonElement json = JsonIO.of(values);
            if (json == null || !json.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects an array");
            }

            JsonArray array = json.getAsJsonArray();
            if (array.size() != expectedLength) {
                throw new IllegalArgumentException(methodName + " expects an array of length " + expectedLength);
            }
            return array;
        }

        /**
         * Missing or JSON-null data becomes an empty object; any other non-object shape throws
         * instead of being replaced.
         */
        protected JsonObject objectData() {
            if (entry.getData() == null || entry.getData().isJsonNull()) {
                JsonObject object = new JsonObject();
                entry.setData(object);
                return entry.getData().getAsJsonObject();
            }
            if (!entry.getData().isJsonObject()) {
                throw new IllegalStateException("This tetra entry expects object-based data");
            }
            return entry.getData().getAsJsonObject();
        }

        /**
         * Goes through objectData(), so subclass defaults are applied; a missing or null value is
         * replaced by a new object and any other type throws.
         */
        protected JsonObject nestedObject(String key) {
            JsonObject object = objectData();
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull()) {
                JsonObject nested = new JsonObject();
                object.add(key, nested);
                return nested;
            }
            if (!element.isJsonObject()) {
                throw new IllegalStateException(key + " must be a json object");
            }
            return element.getAsJsonObject();
        }

        /**
         * Creates the array when missing or null and throws when the key holds another type.
         */
        protected JsonArray arrayData(String key) {
            JsonObject object = objectData();
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                object.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        protected T set(String key, String value) {
            objectData().addProperty(key, value);
            return self();
        }

        protected T set(String key, Number value) {
            objectData().addProperty(key, value);
            return self();
        }

        protected T set(String key, boolean value) {
            objectData().addProperty(key, value);
            return self();
        }

        /**
         * Null removes the key; anything else is stored as a deep copy.
         */
        protected T setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
            } else {
                objectData().add(key, json.deepCopy());
            }
            return self();
        }

        /**
         * Forms follow normalizeEntries; a null result removes the key.
         */
        protected T setEntries(String key, String methodName, Object... values) {
            JsonObject json = normalizeEntries(methodName, values);
            if (json == null) {
                objectData().remove(key);
            } else {
                objectData().add(key, json);
            }
            return self();
        }

        protected T setNested(String parentKey, String key, String value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        protected T setNested(String parentKey, String key, Number value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        protected T setNested(String parentKey, String key, boolean value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        /**
         * The parent object is created even when the value is null and only the nested key is
         * removed.
         */
        protected T setNestedJson(String parentKey, String key, Object value) {
            JsonElement json = JsonIO.of(value);
            JsonObject nested = nestedObject(parentKey);
            if (json == null || json.isJsonNull()) {
                nested.remove(key);
            } else {
                nested.add(key, json.deepCopy());
            }
            return self();
        }

        /**
         * A primitive becomes a one-element string array; an array's elements are copied as they
         * are; objects throw. Null removes the key.
         */
        protected T setStringArrayLike(String key, Object values) {
            JsonElement json = JsonIO.of(values);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
                return self();
            }

            JsonArray array = new JsonArray();
            if (json.isJsonPrimitive()) {
                array.add(json.getAsString());
            } else if (json.isJsonArray()) {
                json.getAsJsonArray().forEach(array::add);
            } else {
                throw new IllegalArgumentException(key + "() expects a string or array of strings");
            }
            objectData().add(key, array);
            return self();
        }

        /**
         * Accepts separate values or one array; see normalizeStringValues for the rules.
         */
        protected T setStringValues(String key, Object... values) {
            JsonElement json = normalizeStringValues(values);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
            } else {
                objectData().add(key, json.getAsJsonArray());
            }
            return self();
        }

        /**
         * Appends without checking for duplicates.
         */
        protected T addString(String key, String value) {
            arrayData(key).add(value);
            return self();
        }

        /**
         * Turns the varargs into one object. A single object is copied; a single pair ['k', v]
         * gives {k: v}; an array of pairs gives one key per pair, with later duplicates winning.
         * effects("a", 1) becomes the pair ["a", 1], so {a: 1}; effects(["a", 1], ["b", 2]) gives
         * {a: 1, b: 2}. No values or a single null returns null.
         */
        private JsonObject normalizeEntries(String methodName, Object... values) {
            if (values == null || values.length == 0) {
                return null;
            }

            JsonElement json;
            if (values.length == 1) {
                json = JsonIO.of(values[0]);
            } else {
                JsonArray array = new JsonArray();
                for (Object value : values) {
                    array.add(JsonIO.of(value));
                }
                json = array;
            }

            if (json == null || json.isJsonNull()) {
                return null;
            }

            if (json.isJsonObject()) {
                return json.getAsJsonObject().deepCopy();
            }

            if (!json.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects an object or entry arrays");
            }

            JsonArray array = json.getAsJsonArray();
            JsonObject result = new JsonObject();
            // A two-element array starting with a string is always read as one pair, even if its
            // second element is itself a pair.
            if (isEntryPair(array)) {
                result.add(array.get(0).getAsString(), array.get(1).deepCopy());
                return result;
            }
            for (JsonElement element : array) {
                if (!element.isJsonArray()) {
                    throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
                }
                JsonArray entry = element.getAsJsonArray();
                if (!isEntryPair(entry)) {
                    throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
                }
                result.add(entry.get(0).getAsString(), entry.get(1).deepCopy());
            }
            return result;
        }

        /**
         * A pair has exactly two elements and a string first; a numeric first element does not
         * qualify.
         */
        private boolean isEntryPair(JsonArray array) {
            return array.size() == 2 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString();
        }
    }

    /**
     * renderLayer is added only when non-null and not blank.
     */
    private static JsonObject modelRef(String location, String renderLayer) {
        JsonObject model = new JsonObject();
        model.addProperty("location", location);
        if (renderLayer != null && !renderLayer.isBlank()) {
            model.addProperty("renderLayer", renderLayer);
        }
        return model;
    }

    /**
     * Level alone when no efficiency is given, [level, efficiency] otherwise. For example
     * setTieredValue(tools, "x", 2, 1.5) stores "x": [2, 1.5]; a null level, or one that converts
     * to JSON null, removes the key.
     */
    private static void setTieredValue(JsonObject target, String key, Object level, Double efficiency) {
        if (level == null) {
            target.remove(key);
            return;
        }

        JsonElement levelJson = JsonIO.of(level);
        if (levelJson == null || levelJson.isJsonNull()) {
            target.remove(key);
        } else if (efficiency == null) {
            target.add(key, levelJson.deepCopy());
        } else {
            JsonArray value = new JsonArray();
            value.add(levelJson.deepCopy());
            value.add(efficiency);
            target.add(key, value);
        }
    }

    /**
     * Null removes the key; anything else is stored as a deep copy.
     */
    private static void setJson(JsonObject target, String key, Object value) {
        JsonElement json = JsonIO.of(value);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
        } else {
            target.add(key, json.deepCopy());
        }
    }

    /**
     * Same rules as AbstractBuilder.setStringArrayLike, for an arbitrary target object.
     */
    private static void setStringArrayLike(JsonObject target, String key, Object values) {
        JsonElement json = JsonIO.of(values);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
            return;
        }

        JsonArray array = new JsonArray();
        if (json.isJsonPrimitive()) {
            array.add(json.getAsString());
        } else if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(array::add);
        } else {
            throw new IllegalArgumentException(key + "() expects a string or array of strings");
        }
        target.add(key, array);
    }

    /**
     * A null result removes the key; otherwise the array is stored.
     */
    private static void setStringValues(JsonObject target, String key, Object... values) {
        JsonElement json = normalizeStringValues(values);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
        } else {
            target.add(key, json.getAsJsonArray());
        }
    }

    /**
     * One value: null gives null, an array is returned as is, a primitive becomes a one-element
     * array, an object throws. Several values: nulls are skipped and each primitive is
     * stringified, so ("a", null, 3) gives ["a", "3"]. Several nulls give an empty array, not
     * null, so the key is set to [].
     */
    private static JsonElement normalizeStringValues(Object... values) {
        if (values == null || values.length == 0) {
            return null;
        }

        if (values.length == 1) {
            JsonElement json = JsonIO.of(values[0]);
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonArray()) {
                return json;
            }
            if (json.isJsonPrimitive()) {
                JsonArray array = new JsonArray();
                array.add(json.getAsString());
                return array;
            }
            throw new IllegalArgumentException("Expected string or array of strings");
        }

        JsonArray array = new JsonArray();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                continue;
            }
            if (!json.isJsonPrimitive()) {
                throw new IllegalArgumentException("Expected string or array of strings");
            }
            array.add(json.getAsString());
        }
        return array;
    }

    /**
     * Creates the object on first use and throws if the key holds another type.
     */
    private static JsonObject nestedObject(JsonObject target, String key) {
        JsonElement element = target.get(key);
        if (element == null || element.isJsonNull()) {
            JsonObject nested = new JsonObject();
            target.add(key, nested);
            return nested;
        }
        if (!element.isJsonObject()) {
            throw new IllegalStateException(key + " must be a json object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Creates the array on first use and throws if the key holds another type.
     */
    private static JsonArray arrayData(JsonObject target, String key) {
        JsonElement element = target.get(key);
        if (element == null || element.isJsonNull()) {
            JsonArray array = new JsonArray();
            target.add(key, array);
            return array;
        }
        if (!element.isJsonArray()) {
            throw new IllegalStateException(key + " must be a json array");
        }
        return element.getAsJsonArray();
    }

    /**
     * Note the argument order: methodName comes before key here, the reverse of
     * AbstractBuilder.setEntries.
     */
    private static void setEntries(JsonObject target, String methodName, String key, Object... values) {
        JsonObject json = normalizeEntries(methodName, values);
        if (json == null) {
            target.remove(key);
        } else {
            target.add(key, json);
        }
    }

    /**
     * Same rules as AbstractBuilder.normalizeEntries, for builders that do not extend
     * AbstractBuilder.
     */
    private static JsonObject normalizeEntries(String methodName, Object... values) {
        if (values == null || values.length == 0) {
            return null;
        }

        JsonElement json;
        if (values.length == 1) {
            json = JsonIO.of(values[0]);
        } else {
            JsonArray array = new JsonArray();
            for (Object value : values) {
                array.add(JsonIO.of(value));
            }
            json = array;
        }

        if (json == null || json.isJsonNull()) {
            return null;
        }

        if (json.isJsonObject()) {
            return json.getAsJsonObject().deepCopy();
        }

        if (!json.isJsonArray()) {
            throw new IllegalArgumentException(methodName + " expects an object or entry arrays");
        }

        JsonArray array = json.getAsJsonArray();
        JsonObject result = new JsonObject();
        if (isEntryPair(array)) {
            result.add(array.get(0).getAsString(), array.get(1).deepCopy());
            return result;
        }
        for (JsonElement element : array) {
            if (!element.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
            }
            JsonArray entry = element.getAsJsonArray();
            if (!isEntryPair(entry)) {
                throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
            }
            result.add(entry.get(0).getAsString(), entry.get(1).deepCopy());
        }
        return result;
    }

    private static boolean isEntryPair(JsonArray array) {
        return array.size() == 2 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString();
    }

    /**
     * Keeps the target instance, which the parent's data references, and replaces only its
     * contents with deep copies.
     */
    private static void replaceContents(JsonObject target, JsonObject replacement) {
        JsonArray keys = new JsonArray();
        target.keySet().forEach(keys::add);
        for (JsonElement key : keys) {
            target.remove(key.getAsString());
        }
        replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
    }

    /**
     * Both parts are normalized separately and joined with one slash, so the result always
     * contains a slash.
     */
    private static String materialPath(String category, String key) {
        String normalizedCategory = TetraDataUtil.normalizeKey(category);
        String normalizedKey = TetraDataUtil.normalizeKey(key);
        return normalizedCategory + "/" + normalizedKey;
    }

    /**
     * Gives a unique material name: "__auto_" plus 32 hex characters from a random UUID with
     * dashes removed.
     */
    private static String autoMaterialPath(String category) {
        return materialPath(category, "__auto_" + UUID.randomUUID().toString().replace("-", ""));
    }
}
