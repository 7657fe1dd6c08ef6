/*
 * Collects Tetra data entries and translations that scripts define, merges them with data found in
 * loaded resources, and feeds the result into a virtual data pack, language asset files and script
 * typings. Script calls write into a startup state or a server staging state; staging only becomes
 * visible when commitServerStaging copies it into the active server state. Readers always merge
 * startup first and active server second, so server data merges into or replaces startup data
 * under the same key. Key sets scanned from resources by refreshKnownKeys are combined with keys
 * found in scripted entries to build completion lists and alias tables. Every method that reads or
 * writes shared state holds the class lock, and translation lookups go through a lazily rebuilt
 * cache.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraScriptRegistry {
    /**
     * Scopes that script calls may write to; the active server state is not listed because only
     * commitServerStaging fills it.
     */
    public enum Scope {
        STARTUP,
        SERVER_STAGING
    }

    /**
     * Entries and translations registered by startup scripts; merged before the server state so
     * server data takes precedence.
     */
    private static final RegistryState STARTUP = new RegistryState();
    /**
     * Server data that readers see; it is replaced as a whole by each commit and never written
     * directly through state().
     */
    private static final RegistryState SERVER_ACTIVE = new RegistryState();
    /**
     * Server data being built during a reload; invisible to every reader until commitServerStaging
     * copies it over the active state.
     */
    private static final RegistryState SERVER_STAGING = new RegistryState();
    /**
     * Keys found in resources for each completion directory, with one sorted set per directory
     * created up front so later lookups by directory never return null.
     */
    private static final Map<String, SortedSet<String>> KNOWN_KEYS = createKnownKeysMap();
    private static final SortedSet<String> KNOWN_EFFECT_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_ATTRIBUTE_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MODULE_VARIANT_KEYS = new TreeSet<>();
    /**
     * Variant keys per normalized module key, built from resource files; scripted modules are
     * added on top only in snapshots.
     */
    private static final Map<String, SortedSet<String>> KNOWN_MODULE_VARIANTS_BY_MODULE = new LinkedHashMap<>();
    private static final SortedSet<String> KNOWN_IMPROVEMENT_GROUPS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MATERIAL_IMPROVEMENT_KEYS = new TreeSet<>();
    /**
     * Maps an improvement key taken from a resource path to the single data key declared inside
     * that file, used to rename material improvement references.
     */
    private static final Map<String, String> IMPROVEMENT_PATH_KEY_ALIASES = new LinkedHashMap<>();
    /**
     * Merged translations per language; null means stale, and the next read rebuilds it from the
     * startup and active server states.
     */
    private static Map<String, LinkedHashMap<String, String>> TRANSLATION_CACHE;
    /**
     * Called after a server commit while the class lock is still held, so the callback runs before
     * any other thread can change the registry.
     */
    private static Runnable ON_TRANSLATIONS_CHANGED;

    private TetraScriptRegistry() {
    }

    /**
     * Also drops the translation cache because startup translations are part of every merged view.
     */
    public static synchronized void clearStartup() {
        STARTUP.clear();
        invalidateCaches();
    }

    /**
     * Empties only the staging state; the active server state keeps serving readers until the
     * commit.
     */
    public static synchronized void beginServerStaging() {
        SERVER_STAGING.clear();
    }

    /**
     * Order matters: the cache must be dropped before the callback runs, otherwise a callback that
     * reads translations would see the old merged view.
     */
    public static synchronized void commitServerStaging() {
        SERVER_ACTIVE.copyFrom(SERVER_STAGING);
        invalidateCaches();
        notifyTranslationsChanged();
    }

    /**
     * Returns the live entry object held by the chosen scope, creating an empty one for a new
     * directory and key pair; callers change it in place, which is why the cache is dropped up
     * front rather than after an edit.
     */
    public static synchronized ScriptedTetraEntry entry(Scope scope, String directory, String key) {
        invalidateCaches();
        return state(scope).entry(directory, key);
    }

    /**
     * A later call for the same language and key overwrites the earlier value within that scope.
     */
    public static synchronized void addTranslation(Scope scope, String language, String fullKey, String value) {
        state(scope).addTranslation(language, fullKey, value);
        invalidateCaches();
    }

    public static synchronized void remapTranslation(Scope scope, String oldFullKey, String newFullKey) {
        state(scope).remapTranslation(oldFullKey, newFullKey);
        invalidateCaches();
    }

    /**
     * The entry must be the object stored in that scope; any other entry already filed under the
     * old or new key is merged into it.
     */
    public static synchronized void remapEntryKey(Scope scope, ScriptedTetraEntry entry, String oldKey, String newKey) {
        state(scope).remapEntryKey(entry, oldKey, newKey);
        invalidateCaches();
    }

    /**
     * Checks only the given scope's own translations, not the merged startup and server view.
     */
    public static synchronized boolean hasTranslation(Scope scope, String language, String fullKey) {
        return state(scope).hasTranslation(language, fullKey);
    }

    public static synchronized void setDebugOutput(Scope scope, boolean enabled) {
        state(scope).setDebugOutput(enabled);
    }

    /**
     * Looks up the merged view, so a server translation wins over a startup one with the same
     * language and key; returns null when the language or key is absent.
     */
    public static synchronized String findTranslation(String language, String fullKey) {
        String normalizedLanguage = normalizeLanguage(language);
        LinkedHashMap<String, String> translations = cachedTranslations().get(normalizedLanguage);
        return translations == null ? null : translations.get(fullKey);
    }

    /**
     * Copies each language map so callers can change the result without touching the cache.
     */
    public static synchronized Map<String, Map<String, String>> getAllTranslations() {
        Map<String, LinkedHashMap<String, String>> cache = cachedTranslations();
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : cache.entrySet()) {
            result.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return result;
    }

    public static synchronized void setOnTranslationsChangedCallback(Runnable callback) {
        ON_TRANSLATIONS_CHANGED = callback;
    }

    private static void notifyTranslationsChanged() {
        if (ON_TRANSLATIONS_CHANGED != null) {
            ON_TRANSLATIONS_CHANGED.run();
        }
    }

    /**
     * Runs the full export: refreshes known keys from the resources first, so the alias table used
     * for materials is current, then works on detached copies of the merged entries. Each entry
     * builds its final JSON, gets a directory-specific normalization, and is added to the pack and
     * passed to the exporter only when the JSON is not null and passes validation; rejected
     * entries are skipped silently here.
     */
    public static void inject(VirtualKubeJSDataPack pack, ResourceManager resourceManager) {
        refreshKnownKeys(resourceManager);
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        TetraGeneratedJsonExporter.prepareExports(entries);
        // Read once before the loop so every entry in one pass uses the same setting.
        boolean debugOutput = isDebugOutputEnabled();

        for (ScriptedTetraEntry entry : entries) {
            JsonElement json = entry.createInjectedData(resourceManager);
            // Only materials, modules and improvements get a normalization step; JSON for other
            // directories passes through unchanged.
            if ("materials".equals(entry.getDirectory())) {
                json = normalizeMaterialImprovementAliases(json);
            } else if ("modules".equals(entry.getDirectory())) {
                json = normalizeMultiModuleSlotSuffixes(json);
            } else if ("improvements".equals(entry.getDirectory())) {
                json = normalizeImprovementLevelBases(json);
            }
            if (json == null || json.isJsonNull() || !TetraDataLoadDiagnostics.validateScriptedEntry(entry, json)) {
                continue;
            }
            if (debugOutput) {
                TetraDataKubejs.LOGGER.info(
                        "[tetra_data_kubejs] inject {} -> {} {}",
                        entry.getDirectory(),
                        entry.getResourceId(),
                        JsonIO.toString(json)
                );
            }
            pack.addData(entry.getResourceId(), JsonIO.toString(json));
            TetraGeneratedJsonExporter.writeEntry(entry, json);
        }
    }

    /**
     * Writes one language file per cached language under the tetra namespace, for example language
     * "en_us" becomes tetra:lang/en_us, with every translation key as a string property.
     */
    public static void generateAssetJsons(AssetJsonGenerator generator) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : cachedTranslations().entrySet()) {
            JsonObject json = new JsonObject();
            entry.getValue().forEach(json::addProperty);
            generator.json(new ResourceLocation("tetra", "lang/" + entry.getKey()), json);
        }
    }

    /**
     * Gathers every completion list from a fresh set of snapshots and hands them to the typings
     * generator; each snapshot merges the keys last scanned from resources with keys found in the
     * current scripted entries.
     */
    public static void updateTypings() {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        Map<String, SortedSet<String>> knownKeysByDirectory = snapshotKnownKeys();
        SortedSet<String> knownEffectKeys = snapshotKnownEffectKeys();
        SortedSet<String> knownAttributeKeys = snapshotKnownAttributeKeys();
        SortedSet<String> knownModuleVariantKeys = snapshotKnownModuleVariantKeys();
        Map<String, SortedSet<String>> knownModuleVariantsByModule = snapshotKnownModuleVariantsByModule();
        SortedSet<String> knownImprovementGroups = snapshotKnownImprovementGroups();
        SortedSet<String> knownSlotKeys = snapshotKnownSlotKeys();
        SortedSet<String> knownMaterialImprovementKeys = snapshotKnownMaterialImprovementKeys();
        TetraTypingsGenerator.write(entries, knownKeysByDirectory, knownEffectKeys, knownAttributeKeys, knownModuleVariantKeys, knownModuleVariantsByModule, knownImprovementGroups, knownSlotKeys, knownMaterialImprovementKeys);
    }

    /**
     * With a null resource manager the key sets from the previous refresh are reused.
     */
    public static void updateTypings(ResourceManager resourceManager) {
        if (resourceManager != null) {
            refreshKnownKeys(resourceManager);
        }
        updateTypings();
    }

    /**
     * Merges startup entries first and active server entries second, then wraps each result in a
     * new ScriptedTetraEntry so later normalization or export does not act on the registry's own
     * objects.
     */
    private static synchronized Collection<ScriptedTetraEntry> snapshotEntries() {
        Map<String, ScriptedTetraEntry> merged = new LinkedHashMap<>();
        mergeEntriesInto(merged, STARTUP.entries);
        mergeEntriesInto(merged, SERVER_ACTIVE.entries);
        List<ScriptedTetraEntry> snapshot = new ArrayList<>(merged.size());
        merged.values().forEach(entry -> snapshot.add(new ScriptedTetraEntry(entry)));
        return snapshot;
    }

    /**
     * Startup translations go in first, so a server value for the same language and key overwrites
     * them through putAll.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> snapshotTranslations() {
        Map<String, LinkedHashMap<String, String>> snapshot = new LinkedHashMap<>();
        mergeTranslationsInto(snapshot, STARTUP.translations);
        mergeTranslationsInto(snapshot, SERVER_ACTIVE.translations);
        return snapshot;
    }

    /**
     * Starts from a fresh map with every completion directory present, so the get for each
     * directory in KNOWN_KEYS finds a set.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownKeys() {
        Map<String, SortedSet<String>> snapshot = createKnownKeysMap();
        for (Map.Entry<String, SortedSet<String>> entry : KNOWN_KEYS.entrySet()) {
            snapshot.get(entry.getKey()).addAll(entry.getValue());
        }
        return snapshot;
    }

    /**
     * Combines the base effect keys, the keys last scanned from resources and any effect keys
     * appearing in scripted entries.
     */
    private static synchronized SortedSet<String> snapshotKnownEffectKeys() {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownEffectKeys();
        snapshot.addAll(KNOWN_EFFECT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectEffectKeys(entry, snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownAttributeKeys() {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownAttributeKeys();
        snapshot.addAll(KNOWN_ATTRIBUTE_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectAttributeKeys(entry, snapshot);
        }
        return snapshot;
    }

    /**
     * Slot keys come only from the base list; resources and scripted entries add nothing.
     */
    private static synchronized SortedSet<String> snapshotKnownSlotKeys() {
        return TetraDataUtil.baseKnownSlotKeys();
    }

    private static synchronized SortedSet<String> snapshotKnownModuleVariantKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MODULE_VARIANT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if ("modules".equals(entry.getDirectory())) {
                collectModuleVariantKeys(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Copies each variant set so adding scripted variants never changes the stored resource sets.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownModuleVariantsByModule() {
        Map<String, SortedSet<String>> snapshot = new LinkedHashMap<>();
        KNOWN_MODULE_VARIANTS_BY_MODULE.forEach((moduleKey, variants) -> snapshot.put(moduleKey, new TreeSet<>(variants)));
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"modules".equals(entry.getDirectory())) {
                continue;
            }
            collectModuleVariantKeys(entry.getKey(), entry.getData(), snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownMaterialImprovementKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MATERIAL_IMPROVEMENT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if ("improvements".equals(entry.getDirectory())) {
                collectImprovementDataKeys(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownImprovementGroups() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_IMPROVEMENT_GROUPS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if ("improvements".equals(entry.getDirectory())) {
                collectImprovementGroups(entry.getData(), snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Builds every new key set in local variables and swaps them into the static fields only at
     * the end, so if reading a resource throws, the previous sets stay in place. The first loop
     * fills only the completion directories with keys derived from file paths; the second loop
     * reads the JSON of every directory to collect effect, attribute, variant and improvement
     * details.
     */
    private static synchronized void refreshKnownKeys(ResourceManager resourceManager) {
        if (resourceManager == null) {
            return;
        }
        Map<String, SortedSet<String>> refreshed = createKnownKeysMap();
        SortedSet<String> refreshedEffectKeys = TetraDataUtil.baseKnownEffectKeys();
        SortedSet<String> refreshedAttributeKeys = TetraDataUtil.baseKnownAttributeKeys();
        SortedSet<String> refreshedModuleVariantKeys = new TreeSet<>();
        Map<String, SortedSet<String>> refreshedModuleVariantsByModule = new LinkedHashMap<>();
        SortedSet<String> refreshedImprovementGroups = new TreeSet<>();
        SortedSet<String> refreshedMaterialImprovementKeys = new TreeSet<>();
        Map<String, String> refreshedImprovementAliases = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            // Keeps only locations whose m_135827_() is "tetra" and whose m_135815_() ends in
            // ".json", then turns each m_135815_() value into a key for that directory.
            resourceManager.m_214159_(
                    directory,
                    location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
            ).keySet().stream()
                    .map(ResourceLocation::m_135815_)
                    .map(path -> TetraDataUtil.extractKeyFromPath(directory, path))
                    .forEach(refreshed.get(directory)::add);
        }
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            resourceManager.m_214159_(
                    directory,
                    location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
            ).keySet().forEach(location -> {
                JsonElement json = TetraDataUtil.readJson(resourceManager, location);
                collectEffectKeys(directory, json, refreshedEffectKeys);
                collectAttributeKeys(directory, json, refreshedAttributeKeys);
                if ("modules".equals(directory)) {
                    collectModuleVariantKeys(json, refreshedModuleVariantKeys);
                    // The module key comes from the file path, so variants are grouped under the
                    // module file that declares them.
                    collectModuleVariantKeys(TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()), json, refreshedModuleVariantsByModule);
                }
                if ("improvements".equals(directory)) {
                    SortedSet<String> keys = extractImprovementDataKeys(json);
                    refreshedMaterialImprovementKeys.addAll(keys);
                    collectImprovementGroups(json, refreshedImprovementGroups);
                    // An alias is recorded only when the file declares exactly one data key; files
                    // with none or with several keys get no alias because the target would be
                    // ambiguous.
                    if (keys.size() == 1) {
                        refreshedImprovementAliases.put(TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()), keys.first());
                    }
                }
            });
        }
        KNOWN_KEYS.clear();
        KNOWN_KEYS.putAll(refreshed);
        KNOWN_EFFECT_KEYS.clear();
        KNOWN_EFFECT_KEYS.addAll(refreshedEffectKeys);
        KNOWN_ATTRIBUTE_KEYS.clear();
        KNOWN_ATTRIBUTE_KEYS.addAll(refreshedAttributeKeys);
        KNOWN_MODULE_VARIANT_KEYS.clear();
        KNOWN_MODULE_VARIANT_KEYS.addAll(refreshedModuleVariantKeys);
        KNOWN_MODULE_VARIANTS_BY_MODULE.clear();
        // Stores copies of each variant set rather than the local sets built above.
        refreshedModuleVariantsByModule.forEach((moduleKey, variants) -> KNOWN_MODULE_VARIANTS_BY_MODULE.put(moduleKey, new TreeSet<>(variants)));
        KNOWN_IMPROVEMENT_GROUPS.clear();
        KNOWN_IMPROVEMENT_GROUPS.addAll(refreshedImprovementGroups);
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.clear();
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.addAll(refreshedMaterialImprovementKeys);
        IMPROVEMENT_PATH_KEY_ALIASES.clear();
        IMPROVEMENT_PATH_KEY_ALIASES.putAll(refreshedImprovementAliases);
    }

    /**
     * Any write through the public API lands in startup or staging; there is no path here that
     * writes the active server state directly.
     */
    private static RegistryState state(Scope scope) {
        return switch (scope) {
            case STARTUP -> STARTUP;
            case SERVER_STAGING -> SERVER_STAGING;
        };
    }

    /**
     * Trims and lower-cases the language, so " EN_US " and "en_us" share one map; a null language
     * is filed under "zh_cn".
     */
    private static String normalizeLanguage(String language) {
        return language == null ? "zh_cn" : language.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, SortedSet<String>> createKnownKeysMap() {
        Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            keysByDirectory.put(directory, new TreeSet<>());
        }
        return keysByDirectory;
    }

    /**
     * Folds one state's entries into the target. A key not yet present is copied in; a source
     * entry that asks to replace overwrites the existing one; otherwise its data is merged into
     * the existing copy, the merge-existing flag can only be turned on, and a non-null copy-from
     * key from the later source overrides the earlier one.
     */
    private static void mergeEntriesInto(Map<String, ScriptedTetraEntry> target, Map<String, ScriptedTetraEntry> source) {
        for (Map.Entry<String, ScriptedTetraEntry> sourceEntry : source.entrySet()) {
            ScriptedTetraEntry existing = target.get(sourceEntry.getKey());
            if (existing == null) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().shouldReplace()) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().getData() != null) {
                existing.merge(sourceEntry.getValue().getData());
            }
            if (sourceEntry.getValue().shouldMergeExisting()) {
                existing.setMergeExisting(true);
            }
            if (sourceEntry.getValue().getCopyFromKey() != null) {
                existing.setCopyFromKey(sourceEntry.getValue().getCopyFromKey());
            }
        }
    }

    /**
     * Later sources overwrite earlier values for the same language and key, while keys only in the
     * earlier source are kept.
     */
    private static void mergeTranslationsInto(Map<String, LinkedHashMap<String, String>> target, Map<String, LinkedHashMap<String, String>> source) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>()).putAll(entry.getValue());
        }
    }

    /**
     * Rewrites keys in a material's "improvements" object through the improvement alias table.
     * Example: with alias "foo" to "bar", improvements {"foo": 2, "bar": 3} becomes {"bar": 3},
     * since "foo" is written as bar 2 and the later numeric bar 3 is combined with Math.max. When
     * no key was renamed the original JSON is returned untouched, and otherwise only a copy is
     * changed.
     */
    private static synchronized JsonElement normalizeMaterialImprovementAliases(JsonElement json) {
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        JsonObject improvements = jsonObject == null ? null : TetraDataUtil.jsonObject(jsonObject.get("improvements"));
        if (jsonObject == null || improvements == null || improvements.size() == 0) {
            return json;
        }

        // Built per call so aliases declared by scripted improvements are included alongside those
        // from resources.
        Map<String, String> aliases = snapshotImprovementPathAliases();
        JsonObject normalized = new JsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : improvements.entrySet()) {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            String resolvedKey = aliases.getOrDefault(normalizedKey, normalizedKey);
            changed |= !resolvedKey.equals(normalizedKey);
            JsonElement existing = normalized.get(resolvedKey);
            JsonElement value = entry.getValue();
            // Only two numbers are combined, taking the larger as an int; any other collision
            // keeps the later value.
            if (existing != null
                    && existing.isJsonPrimitive()
                    && value.isJsonPrimitive()
                    && existing.getAsJsonPrimitive().isNumber()
                    && value.getAsJsonPrimitive().isNumber()) {
                normalized.addProperty(resolvedKey, Math.max(existing.getAsInt(), value.getAsInt()));
            } else {
                normalized.add(resolvedKey, value.deepCopy());
            }
        }
        if (!changed) {
            return json;
        }

        JsonObject copy = jsonObject.deepCopy();
        copy.add("improvements", normalized);
        return copy;
    }

    /**
     * Rebuilds the merged translations only when a write or commit has cleared the cache; callers
     * must hold the lock, which every caller here does through its own synchronized modifier.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> cachedTranslations() {
        if (TRANSLATION_CACHE == null) {
            TRANSLATION_CACHE = snapshotTranslations();
        }
        return TRANSLATION_CACHE;
    }

    private static void invalidateCaches() {
        TRANSLATION_CACHE = null;
    }

    /**
     * Starts with aliases from resources and lets scripted improvements with exactly one data key
     * override the alias for their own entry key.
     */
    private static synchronized Map<String, String> snapshotImprovementPathAliases() {
        Map<String, String> snapshot = new LinkedHashMap<>(IMPROVEMENT_PATH_KEY_ALIASES);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            SortedSet<String> keys = extractImprovementDataKeys(entry.getData());
            if (keys.size() == 1) {
                snapshot.put(entry.getKey(), keys.first());
            }
        }
        return snapshot;
    }

    /**
     * The debug flag is unset until a script sets it; the active server value wins over the
     * startup value, and with neither set no debug output is logged.
     */
    private static synchronized boolean isDebugOutputEnabled() {
        if (SERVER_ACTIVE.debugOutput != null) {
            return SERVER_ACTIVE.debugOutput;
        }
        if (STARTUP.debugOutput != null) {
            return STARTUP.debugOutput;
        }
        return false;
    }

    /**
     * Expands an improvement array whose first element is an object without "level" into one entry
     * per level. Example: [{"group": "g"}, {"level": 1}, {"level": 2}] becomes two objects, each
     * the result of JsonMergeUtil.merge applied to the base and that level object. If the array
     * has at most one element, the first element has a level, or any later element is not an
     * object with a level, the JSON is returned unchanged.
     */
    private static JsonElement normalizeImprovementLevelBases(JsonElement json) {
        if (json == null || json.isJsonNull() || !json.isJsonArray()) {
            return json;
        }
        JsonArray array = json.getAsJsonArray();
        if (array.size() <= 1) {
            return json;
        }
        // A leading element without "level" is a shared base merged into every following level entry
        JsonObject base = TetraDataUtil.jsonObject(array.get(0));
        if (base == null || base.has("level")) {
            return json;
        }

        boolean hasLevelEntries = false;
        JsonArray expanded = new JsonArray();
        for (int i = 1; i < array.size(); i++) {
            JsonObject levelObject = TetraDataUtil.jsonObject(array.get(i));
            if (levelObject == null || !levelObject.has("level")) {
                return json;
            }
            hasLevelEntries = true;
            expanded.add(JsonMergeUtil.merge(base, levelObject).getAsJsonObject());
        }
        return hasLevelEntries ? expanded : json;
    }

    /**
     * Only multi module types with a non-empty "slots" array are touched; the object itself is
     * updated and returned rather than a copy.
     */
    private static JsonElement normalizeMultiModuleSlotSuffixes(JsonElement json) {
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return json;
        }
        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null || !typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
            return json;
        }
        String type = typeElement.getAsString();
        if (!"tetra:multi_module".equals(type) && !"tetra:multi_major_module".equals(type)) {
            return json;
        }

        JsonArray slots = TetraDataUtil.jsonArray(jsonObject, "slots");
        if (slots == null || slots.size() == 0) {
            return json;
        }

        JsonArray slotSuffixes = TetraDataUtil.jsonArray(jsonObject, "slotSuffixes");
        if (slotSuffixes == null) {
            slotSuffixes = new JsonArray();
            jsonObject.add("slotSuffixes", slotSuffixes);
        }
        // Pads with empty strings until there is one suffix per slot, for example 3 slots with
        // ["_a"] become ["_a", "", ""]; a longer suffix list is left as it is.
        while (slotSuffixes.size() < slots.size()) {
            slotSuffixes.add("");
        }
        return jsonObject;
    }

    private static void collectEffectKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectEffectKeys(entry.getDirectory(), entry.getData(), target);
    }

    private static void collectAttributeKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectAttributeKeys(entry.getDirectory(), entry.getData(), target);
    }

    /**
     * In item_effects files the trimmed top-level "effect" string is also a key; every directory
     * is then searched for nested "effects" objects.
     */
    private static void collectEffectKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if ("item_effects".equals(directory)) {
            JsonObject jsonObject = TetraDataUtil.jsonObject(json);
            JsonElement effectElement = jsonObject == null ? null : jsonObject.get("effect");
            if (effectElement != null && effectElement.isJsonPrimitive()) {
                String effectKey = effectElement.getAsString().trim();
                if (!effectKey.isEmpty()) {
                    target.add(effectKey);
                }
            }
        }
        collectNestedEffectKeys(json, target);
    }

    private static void collectAttributeKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        collectNestedAttributeKeys(json, target);
    }

    /**
     * Walks arrays and objects recursively; the property names of every "effects" object found at
     * any depth are added, skipping blank names. The walk does not descend into an "effects"
     * object itself, so objects nested inside effect values are not searched. Example:
     * {"variants": [{"effects": {"a": 1}}]} adds "a".
     */
    private static void collectNestedEffectKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedEffectKeys(element, target));
            return;
        }
        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject effectsObject = TetraDataUtil.jsonObject(jsonObject.get("effects"));
        if (effectsObject != null) {
            effectsObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if ("effects".equals(entry.getKey())) {
                return;
            }
            collectNestedEffectKeys(entry.getValue(), target);
        });
    }

    /**
     * Same walk as the effect search but for "attributes" objects: their non-blank property names
     * are added and their values are not searched further.
     */
    private static void collectNestedAttributeKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedAttributeKeys(element, target));
            return;
        }
        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject attributesObject = TetraDataUtil.jsonObject(jsonObject.get("attributes"));
        if (attributesObject != null) {
            attributesObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if ("attributes".equals(entry.getKey())) {
                return;
            }
            collectNestedAttributeKeys(entry.getValue(), target);
        });
    }

    /**
     * Reads only the top-level "variants" array; each variant object with a non-blank string "key"
     * contributes its trimmed key after normalizeVariantKey, and variants without one are skipped.
     */
    private static void collectModuleVariantKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        variants.forEach(variant -> {
            JsonObject variantObject = TetraDataUtil.jsonObject(variant);
            if (variantObject == null) {
                return;
            }
            JsonElement keyElement = variantObject.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
                return;
            }
            String key = keyElement.getAsString().trim();
            if (!key.isEmpty()) {
                target.add(TetraDataUtil.normalizeVariantKey(key));
            }
        });
    }

    /**
     * Creates the set for the normalized module key as soon as a "variants" array exists, so a
     * module whose variants lack keys still appears with an empty set.
     */
    private static void collectModuleVariantKeys(String moduleKey, JsonElement json, Map<String, SortedSet<String>> target) {
        if (moduleKey == null || moduleKey.isBlank() || json == null || json.isJsonNull()) {
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }
        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        String normalizedModuleKey = TetraDataUtil.normalizeKey(moduleKey);
        SortedSet<String> keys = target.computeIfAbsent(normalizedModuleKey, ignored -> new TreeSet<>());
        collectModuleVariantKeys(json, keys);
    }

    private static SortedSet<String> extractImprovementDataKeys(JsonElement json) {
        SortedSet<String> keys = new TreeSet<>();
        collectImprovementDataKeys(json, keys);
        return keys;
    }

    /**
     * Accepts a single object or an array of objects and reads only each object's own "key"
     * string; deeper nesting is not searched.
     */
    private static void collectImprovementDataKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementDataKeys(element, target));
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }
        JsonElement keyElement = jsonObject.get("key");
        if (keyElement == null || !keyElement.isJsonPrimitive() || !keyElement.getAsJsonPrimitive().isString()) {
            return;
        }
        String key = keyElement.getAsString().trim();
        if (!key.isEmpty()) {
            target.add(TetraDataUtil.normalizeKey(key));
        }
    }

    /**
     * Same shape rules as the data key search, but collects the trimmed "group" strings without
     * further normalization.
     */
    private static void collectImprovementGroups(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementGroups(element, target));
            return;
        }
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }
        JsonElement groupElement = jsonObject.get("group");
        if (groupElement == null || !groupElement.isJsonPrimitive() || !groupElement.getAsJsonPrimitive().isString()) {
            return;
        }
        String group = groupElement.getAsString().trim();
        if (!group.isEmpty()) {
            target.add(group);
        }
    }

    /**
     * One scope's data: entries keyed by normalized directory and key joined with "|",
     * translations keyed by normalized language, and a debug flag that stays null until set.
     */
    private static final class RegistryState {
        private final Map<String, ScriptedTetraEntry> entries = new LinkedHashMap<>();
        private final Map<String, LinkedHashMap<String, String>> translations = new LinkedHashMap<>();
        private Boolean debugOutput;

        private void clear() {
            entries.clear();
            translations.clear();
            debugOutput = null;
        }

        /**
         * Normalizes both parts before building the key, so calls that differ only in what the
         * normalizers change reach the same entry.
         */
        private ScriptedTetraEntry entry(String directory, String key) {
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
            String normalizedKey = TetraDataUtil.normalizeKey(key);
            String registryKey = normalizedDirectory + "|" + normalizedKey;
            return entries.computeIfAbsent(registryKey, ignored -> new ScriptedTetraEntry(normalizedDirectory, normalizedKey));
        }

        private void addTranslation(String language, String fullKey, String value) {
            String normalizedLanguage = normalizeLanguage(language);
            translations.computeIfAbsent(normalizedLanguage, ignored -> new LinkedHashMap<>()).put(fullKey, value);
        }

        private boolean hasTranslation(String language, String fullKey) {
            String normalizedLanguage = normalizeLanguage(language);
            LinkedHashMap<String, String> values = translations.get(normalizedLanguage);
            return values != null && values.containsKey(fullKey);
        }

        /**
         * Moves the value in every language; if the new key already has a value there, that value
         * is kept and the old one is dropped. Example: {"a": "x", "b": "y"} remapped from a to b
         * ends as {"b": "y"}.
         */
        private void remapTranslation(String oldFullKey, String newFullKey) {
            if (oldFullKey == null || newFullKey == null || oldFullKey.equals(newFullKey)) {
                return;
            }
            for (LinkedHashMap<String, String> values : translations.values()) {
                if (!values.containsKey(oldFullKey)) {
                    continue;
                }
                String value = values.remove(oldFullKey);
                values.putIfAbsent(newFullKey, value);
            }
        }

        private void setDebugOutput(boolean enabled) {
            this.debugOutput = enabled;
        }

        /**
         * Re-files an entry under a new key. When old and new keys normalize to the same registry
         * key only the entry's key is updated. Otherwise any different entry stored under the old
         * key and any different entry stored under the new key are merged into this one, every
         * other slot holding this entry is removed, and the entry is stored once under the new
         * key. Null arguments leave everything unchanged.
         */
        private void remapEntryKey(ScriptedTetraEntry entry, String oldKey, String newKey) {
            if (entry == null || oldKey == null || newKey == null) {
                return;
            }
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(entry.getDirectory());
            String normalizedOldKey = TetraDataUtil.normalizeKey(oldKey);
            String normalizedNewKey = TetraDataUtil.normalizeKey(newKey);
            String oldRegistryKey = normalizedDirectory + "|" + normalizedOldKey;
            String newRegistryKey = normalizedDirectory + "|" + normalizedNewKey;
            if (oldRegistryKey.equals(newRegistryKey)) {
                entry.setKey(normalizedNewKey);
                return;
            }

            ScriptedTetraEntry removed = entries.remove(oldRegistryKey);
            if (removed != null && removed != entry) {
                mergeEntries(entry, removed);
            }
            entries.entrySet().removeIf(mapEntry -> mapEntry.getValue() == entry);
            ScriptedTetraEntry existing = entries.remove(newRegistryKey);
            if (existing != null && existing != entry) {
                mergeEntries(entry, existing);
            }

            entry.setKey(normalizedNewKey);
            entries.put(newRegistryKey, entry);
        }

        /**
         * Unlike the cross-scope merge, the target keeps its own copy-from key when it has one.
         * Source data becomes the target data when the target has none; otherwise both go through
         * JsonMergeUtil.merge with source first and target second. The merge-existing flag can
         * only be turned on.
         */
        private void mergeEntries(ScriptedTetraEntry target, ScriptedTetraEntry source) {
            if (target == null || source == null || target == source) {
                return;
            }
            JsonElement sourceData = source.getData();
            JsonElement targetData = target.getData();
            if (sourceData != null && !sourceData.isJsonNull()) {
                target.setData(targetData == null || targetData.isJsonNull()
                        ? sourceData
                        : JsonMergeUtil.merge(sourceData, targetData));
            }
            if (source.shouldMergeExisting()) {
                target.setMergeExisting(true);
            }
            if (target.getCopyFromKey() == null && source.getCopyFromKey() != null) {
                target.setCopyFromKey(source.getCopyFromKey());
            }
        }

        /**
         * Clears first so entries removed from the staging state also disappear from this state;
         * entries are wrapped in new objects and translation maps are copied per language.
         */
        private void copyFrom(RegistryState other) {
            clear();
            for (Map.Entry<String, ScriptedTetraEntry> entry : other.entries.entrySet()) {
                entries.put(entry.getKey(), new ScriptedTetraEntry(entry.getValue()));
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : other.translations.entrySet()) {
                translations.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
            debugOutput = other.debugOutput;
        }
    }
}
