/*
 * Shared static helpers for Tetra data scripting. They turn user-supplied directory and key
 * strings into canonical forms, and build resource ids under the tetra namespace and translation
 * keys from those forms. They also read existing Tetra JSON through a resource manager and gather
 * sorted completion candidates. Most key builders first pass the input through normalizeKey, so a
 * bad key throws IllegalArgumentException before any id or translation key is built. Completion
 * sets start from the hard-coded lists and then merge live data from the Forge attribute registry,
 * Tetra's module registry or Tetra's effect map. Each live read sits inside a catch that logs at
 * debug level, so a failing source shrinks the result instead of throwing.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;

import se.mickelus.tetra.effect.ItemEffect;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ModuleRegistry;

public final class TetraDataUtil {
    /**
     * Namespace of every id built by dataId, and the "tetra:" prefix that the normalize methods
     * strip, as in "tetra:metal/iron".
     */
    public static final String TETRA_NAMESPACE = "tetra";
    public static final String DEFAULT_LANGUAGE = "zh_cn";
    /**
     * Sixteen data directory names under the tetra namespace; COMPLETION_DIRECTORIES is a
     * four-entry subset of this list.
     */
    public static final List<String> ALL_DIRECTORIES = List.of(
            "tiers",
            "tweaks",
            "materials",
            "improvements",
            "modules",
            "repairs",
            "enchantments",
            "synergies",
            "replacements",
            "schematics",
            "crafting_effects",
            "actions",
            "destabilization",
            "unlocks",
            "archetypes",
            "item_effects"
    );
    public static final List<String> COMPLETION_DIRECTORIES = List.of(
            "materials",
            "modules",
            "improvements",
            "schematics"
    );

    // 这些列表用于补全。
    public static final List<String> MATERIAL_EFFECT_KEYS = List.of(
            "workable",
            "unstable",
            "howling",
            "bleeding",
            "backstab",
            "armorPenetration",
            "crushing",
            "skewering",
            "sweeping",
            "truesweep",
            "strikingAxe",
            "strikingPickaxe",
            "strikingCut",
            "strikingShovel",
            "strikingHoe",
            "sweepingStrike",
            "sweepingFocus",
            "planarSweep",
            "extraction",
            "unboundExtraction",
            "extractionMedialLimit",
            "extractionLateralLimit",
            "extractionAxialLimit",
            "extractionAxialAmplify",
            "extractionPlanarAmplify",
            "unbreaking",
            "blocking",
            "blockingReflect",
            "bashing",
            "ricochet",
            "piercing",
            "piercingHarvest",
            "jab",
            "counterweight",
            "quickStrike",
            "softStrike",
            "severing",
            "stun",
            "abilityDefensive",
            "abilityOvercharge",
            "abilityMomentum",
            "abilityCombo",
            "abilityRevenge",
            "abilityOverextend",
            "abilityExhilaration",
            "abilitySpeed",
            "abilityEcho",
            "execute",
            "lunge",
            "slam",
            "puncture",
            "pry",
            "overpower",
            "reap",
            "denailing",
            "fierySelf",
            "enderReverb",
            "sculkTaint",
            "haunted",
            "stabilizing",
            "criticalStrike",
            "intuit",
            "earthbind",
            "reaching",
            "janking",
            "throwable",
            "shieldbreaker",
            "booster",
            "quickSlot",
            "storageSlot",
            "potionSlot",
            "quiverSlot",
            "quickAccess",
            "cellSocket",
            "suspendSelf",
            "releaseLatch",
            "flow",
            "overbowed",
            "multishot",
            "ammoCapacity",
            "zoom",
            "spread",
            "focus",
            "focusEcho",
            "velocity",
            "suspend",
            "rangeCritical",
            "sweeperRange",
            "sweeperHorizontalSpread",
            "sweeperVerticalSpread",
            "percussionScanner"
    );
    /**
     * Vanilla attributes appear here in short form without a namespace, while Tetra's own carry
     * "tetra:"; baseKnownAttributeKeys adds registry ids on top of these.
     */
    public static final List<String> ATTRIBUTE_KEYS = List.of(
            "generic.max_health",
            "generic.follow_range",
            "generic.knockback_resistance",
            "generic.movement_speed",
            "generic.flying_speed",
            "generic.attack_damage",
            "generic.attack_speed",
            "generic.armor",
            "generic.armor_toughness",
            "generic.attack_knockback",
            "generic.luck",
            "tetra:draw_strength",
            "tetra:draw_speed",
            "tetra:ability_cooldown",
            "tetra:ability_damage"
    );
    /**
     * isMaterialKey compares these names against everything before a key's last slash, so only
     * one-level keys such as "metal/iron" can match; "metal/alloy/iron" yields "metal/alloy" and
     * does not match.
     */
    public static final Set<String> MATERIAL_CATEGORIES = Set.of(
            "wood",
            "metal",
            "bone",
            "rod",
            "stone",
            "gem",
            "fibre",
            "fabric",
            "wool",
            "skin",
            "scale",
            "misc",
            "socket"
    );

    private TetraDataUtil() {
    }

    /**
     * Builds a new TreeSet on each call, so callers may change it; hard-coded names and names read
     * from Tetra's effect map are merged, sorted and deduplicated.
     */
    public static SortedSet<String> baseKnownEffectKeys() {
        SortedSet<String> values = new TreeSet<>(MATERIAL_EFFECT_KEYS);
        values.addAll(runtimeEffectKeys());
        return values;
    }

    public static SortedSet<String> baseKnownAttributeKeys() {
        SortedSet<String> values = new TreeSet<>(ATTRIBUTE_KEYS);
        try {
            for (ResourceLocation key : ForgeRegistries.ATTRIBUTES.getKeys()) {
                values.add(key.toString());
                // For ids that pass the "minecraft" comparison, a second string taken from the
                // same id is also added, so completion offers that form alongside the full id.
                if ("minecraft".equals(key.m_135827_())) {
                    values.add(key.m_135815_());
                }
            }
        } catch (Exception exception) {
            // A failure part-way through is logged at debug level, and ids added before the
            // failure stay in the returned set.
            TetraDataKubejs.LOGGER.debug("Failed to read attribute registry for completions", exception);
        }
        return values;
    }

    public static SortedSet<String> baseKnownSlotKeys() {
        SortedSet<String> values = new TreeSet<>();
        try {
            // The static instance can be null, in which case the result is an empty set rather
            // than an error.
            ModuleRegistry registry = ModuleRegistry.instance;
            if (registry != null) {
                for (ItemModule module : registry.getAllModules()) {
                    if (module == null) {
                        continue;
                    }

                    String slot = module.getSlot();
                    if (slot == null) {
                        continue;
                    }

                    // Slots are trimmed and blank ones are dropped; the TreeSet folds duplicate
                    // slot names coming from different modules.
                    slot = slot.trim();
                    if (!slot.isEmpty()) {
                        values.add(slot);
                    }
                }
            }
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.debug("Failed to read Tetra ModuleRegistry slots for completions", exception);
        }
        return values;
    }

    public static String normalizeDirectory(String directory) {
        // Trims, turns backslashes into slashes, strips leading and trailing slashes and
        // lowercases, so " \Materials/ " becomes "materials".
        String value = stripSlashes(directory).toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Tetra directory can't be empty");
        }
        return value;
    }

    public static String normalizeKey(String key) {
        // Trace: " tetra:\metal\iron/ " becomes "tetra:/metal/iron/", then "/metal/iron/" after
        // the prefix goes, then "metal/iron" after stripSlashes; unlike normalizeDirectory, case
        // is kept.
        String value = key.trim().replace('\\', '/');
        if (value.startsWith(TETRA_NAMESPACE + ":")) {
            value = value.substring(TETRA_NAMESPACE.length() + 1);
        }

        value = stripSlashes(value);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Tetra key can't be empty");
        }

        // The object is built only for validation: characters not allowed in a resource path make
        // the ResourceLocation constructor throw, so a bad key fails here.
        new ResourceLocation(TETRA_NAMESPACE, value);
        return value;
    }

    public static String normalizeVariantKey(String key) {
        String value = key.trim().replace('\\', '/');
        if (value.startsWith(TETRA_NAMESPACE + ":")) {
            value = value.substring(TETRA_NAMESPACE.length() + 1);
        }

        while (value.startsWith("/")) {
            value = value.substring(1);
        }

        // Repeated until no double slash is left, because one replace pass turns "///" into "//".
        while (value.contains("//")) {
            value = value.replace("//", "/");
        }

        if (value.isEmpty()) {
            throw new IllegalArgumentException("Tetra variant key can't be empty");
        }

        return value;
    }

    public static String normalizeFolderKey(String key) {
        String value = normalizeVariantKey(key);
        // The result always ends in exactly one slash: "sword/blade" becomes "sword/blade/", and
        // "sword/blade/" stays as it is.
        return value.endsWith("/") ? value : value + "/";
    }

    public static String normalizeImprovementKey(String key) {
        // Same steps as normalizeVariantKey with a different error text, so improvement keys also
        // keep trailing slashes and skip the ResourceLocation check.
        String value = key.trim().replace('\\', '/');
        if (value.startsWith(TETRA_NAMESPACE + ":")) {
            value = value.substring(TETRA_NAMESPACE.length() + 1);
        }

        while (value.startsWith("/")) {
            value = value.substring(1);
        }

        while (value.contains("//")) {
            value = value.replace("//", "/");
        }

        if (value.isEmpty()) {
            throw new IllegalArgumentException("Tetra improvement key can't be empty");
        }

        return value;
    }

    public static ResourceLocation dataId(String directory, String key) {
        // Example: ("/Materials/", "tetra:metal/iron") gives tetra:materials/metal/iron.json;
        // either part may throw IllegalArgumentException.
        return new ResourceLocation(TETRA_NAMESPACE, normalizeDirectory(directory) + "/" + normalizeKey(key) + ".json");
    }

    public static String extractKeyFromPath(String directory, String path) {
        String normalizedDirectory = normalizeDirectory(directory);
        String prefix = normalizedDirectory + "/";
        // The path itself is not normalized, so it must already read as the normalized directory,
        // a slash, the key and ".json"; "materials/metal/iron.json" yields "metal/iron".
        if (!path.startsWith(prefix) || !path.endsWith(".json")) {
            throw new IllegalArgumentException("Path " + path + " is not a tetra " + normalizedDirectory + " json");
        }

        return path.substring(prefix.length(), path.length() - ".json".length());
    }

    public static JsonElement readJson(ResourceManager resourceManager, ResourceLocation resourceId) {
        // Returns null for a missing manager, a missing resource, or JSON that fails to read or
        // parse, so callers see every problem as absent data.
        if (resourceManager == null) {
            return null;
        }

        Optional<Resource> resource = resourceManager.m_213713_(resourceId);
        if (resource.isEmpty()) {
            return null;
        }

        // try-with-resources closes the reader on both success and failure, and the warning names
        // the id so a broken file can be found.
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.warn("Failed to read tetra json {} for scripted merge", resourceId, exception);
            return null;
        }
    }

    public static String materialNameKey(String key) {
        return "tetra.material." + materialKeySuffix(key);
    }

    public static String materialPrefixKey(String key) {
        return "tetra.material." + materialKeySuffix(key) + ".prefix";
    }

    /**
     * Keeps only the part after the last slash, so material translation keys ignore the category:
     * materialNameKey("metal/iron") gives "tetra.material.iron".
     */
    public static String materialKeySuffix(String key) {
        String value = normalizeKey(key);
        int separatorIndex = value.lastIndexOf('/');
        return separatorIndex >= 0 ? value.substring(separatorIndex + 1) : value;
    }

    /**
     * Tetra 材料最低级的目录分类，例如 {@code socket/granite} 的 {@code socket}。
     */
    public static String materialCategory(String key) {
        // Takes everything before the last slash, which can span several levels:
        // "metal/alloy/iron" gives "metal/alloy", and a key without a slash gives an empty string.
        String value = normalizeKey(key);
        int separatorIndex = value.lastIndexOf('/');
        return separatorIndex >= 0 ? value.substring(0, separatorIndex) : "";
    }

    /**
     * 判断 Tetra 定义是否是材料。
     */
    public static boolean isMaterialKey(String key) {
        // An empty or multi-level category is never in MATERIAL_CATEGORIES, so "iron" gives false
        // while "socket/granite" gives true.
        return MATERIAL_CATEGORIES.contains(materialCategory(key));
    }

    public static String variantNameKey(String key) {
        // Variant keys keep any trailing slash, so "sword/blade/" gives
        // "tetra.variant.sword/blade/".
        return "tetra.variant." + normalizeVariantKey(key);
    }

    public static String variantPrefixKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".prefix";
    }

    public static String variantItemNameKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".item_name";
    }

    public static String variantDescriptionKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".description";
    }

    public static JsonObject jsonObject(JsonElement element) {
        // A null or non-object element gives null instead of the exception that Gson's
        // getAsJsonObject throws.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray jsonArray(JsonObject parent, String key) {
        // A null parent, an absent member and a non-array member all give null.
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static String moduleNameKey(String key) {
        // Slashes in the key stay inside the dotted translation key: "sword/blade" gives
        // "tetra.module.sword/blade.name".
        return "tetra.module." + normalizeKey(key) + ".name";
    }

    public static String moduleMaterialNameKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".material_name";
    }

    public static String moduleItemNameKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".item_name";
    }

    public static String moduleDescriptionKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".description";
    }

    public static String modulePrefixKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".prefix";
    }

    public static String improvementNameKey(String key) {
        return "tetra.improvement." + normalizeKey(key) + ".name";
    }

    public static String improvementDescriptionKey(String key) {
        return "tetra.improvement." + normalizeKey(key) + ".description";
    }

    public static String schematicNameKey(String key) {
        // Schematic keys use a slash-separated "tetra/schematic/" prefix, unlike the dotted module
        // and improvement keys.
        return TETRA_NAMESPACE + "/schematic/" + normalizeKey(key) + ".name";
    }

    public static String schematicDescriptionKey(String key) {
        return TETRA_NAMESPACE + "/schematic/" + normalizeKey(key) + ".description";
    }

    public static String schematicSlotKey(String key, int slotNumber) {
        // Slots are numbered from one: ("sword/blade", 2) gives
        // "tetra/schematic/sword/blade.slot2", while 0 or a negative number throws.
        if (slotNumber < 1) {
            throw new IllegalArgumentException("Schematic slot number must be 1 or greater");
        }
        return TETRA_NAMESPACE + "/schematic/" + normalizeKey(key) + ".slot" + slotNumber;
    }

    private static String stripSlashes(String value) {
        // Only leading and trailing slashes are removed; inner doubles such as "a//b" remain. The
        // result can be empty, which the public callers check.
        String result = value.trim().replace('\\', '/');
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static Set<String> runtimeEffectKeys() {
        try {
            // Reads Tetra's effectMap by reflection; field.get(null) reads it as a static field,
            // and only non-blank String keys are kept.
            Field field = ItemEffect.class.getDeclaredField("effectMap");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map<?, ?> map) {
                SortedSet<String> keys = new TreeSet<>();
                for (Object key : map.keySet()) {
                    if (key instanceof String text && !text.isBlank()) {
                        keys.add(text);
                    }
                }
                return keys;
            }
        } catch (Exception exception) {
            // Any reflection failure, such as a missing field, is logged at debug level and gives
            // an empty set, so baseKnownEffectKeys keeps only MATERIAL_EFFECT_KEYS.
            TetraDataKubejs.LOGGER.debug("Failed to read Tetra ItemEffect effectMap for completions", exception);
        }

        return Set.of();
    }
}
