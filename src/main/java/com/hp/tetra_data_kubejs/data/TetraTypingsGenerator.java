/*
 * Generates a TypeScript declaration file for scripts that register Tetra data, so that editors
 * can suggest known Tetra keys. write passes the script entries and the known-key collections to
 * buildTypings, then writes the text to one output file and deletes copies in the script folders.
 * buildTypings merges all inputs into sorted sets, derives references, categories and folder paths
 * from them, and turns each set into a string-literal union. It then appends a fixed block of type
 * aliases and builder interfaces that use those unions. No mutable state is shared between calls,
 * so each call rebuilds the whole file from its arguments alone.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Static-only utility: the private constructor blocks instances, and the only fields are the
 * constant output paths.
 */
public final class TetraTypingsGenerator {
    /**
     * The one file that write produces, in a probe/generated folder under the KubeJS directory;
     * its parent folders are created on every write call.
     */
    private static final Path PROBE_OUTPUT = KubeJSPaths.DIRECTORY.resolve("probe")
            .resolve("generated")
            .resolve("tetra_data_kubejs.generated.d.ts");
    /**
     * Files with the same name in the startup and server script folders; write deletes them after
     * each build, whether or not the main file changed.
     */
    private static final List<Path> LEGACY_OUTPUTS = List.of(
            KubeJSPaths.STARTUP_SCRIPTS.resolve("tetra_data_kubejs.generated.d.ts"),
            KubeJSPaths.SERVER_SCRIPTS.resolve("tetra_data_kubejs.generated.d.ts")
    );

    /**
     * Private so that the class is only used through its static write method.
     */
    private TetraTypingsGenerator() {
    }

    /**
     * Every collection except entries may be null, because buildTypings checks each one before
     * reading it. entries is iterated directly, so a null there throws NullPointerException, which
     * the IOException handler below does not catch. Calling write twice with equal inputs produces
     * identical text, and the second call then skips the file write.
     */
    public static void write(
            Collection<ScriptedTetraEntry> entries,
            Map<String, ? extends Collection<String>> knownKeysByDirectory,
            Collection<String> knownEffectKeys,
            Collection<String> knownAttributeKeys,
            Collection<String> knownModuleVariantKeys,
            Map<String, ? extends Collection<String>> knownModuleVariantsByModule,
            Collection<String> knownImprovementGroups,
            Collection<String> knownSlotKeys,
            Collection<String> knownMaterialImprovementKeys
    ) {
        // A single try covers building, comparing, writing and deleting, so an IOException at any
        // step skips every step after it. For example, a failed write leaves the legacy files in
        // place.
        try {
            // The text is built in full before any file access, so the comparison below is made
            // against the exact string that would be written.
            String contents = buildTypings(entries, knownKeysByDirectory, knownEffectKeys, knownAttributeKeys, knownModuleVariantKeys, knownModuleVariantsByModule, knownImprovementGroups, knownSlotKeys, knownMaterialImprovementKeys);
            // Creating the parent first is needed because Files.writeString does not create
            // missing folders; the call does nothing when the folders already exist.
            Files.createDirectories(PROBE_OUTPUT.getParent());
            // Only rewrite the file when its contents actually changed
            if (!Files.exists(PROBE_OUTPUT) || !Files.readString(PROBE_OUTPUT, StandardCharsets.UTF_8).equals(contents)) {
                // Default options create the file or truncate it; an identical result never
                // reaches this line, so the existing file and its timestamp stay as they were.
                Files.writeString(PROBE_OUTPUT, contents, StandardCharsets.UTF_8);
            }
            // Remove typings left in the script folders by older locations
            for (Path legacyOutput : LEGACY_OUTPUTS) {
                // deleteIfExists returns quietly when the file is absent, so this loop is cheap on
                // every call after the first clean-up.
                Files.deleteIfExists(legacyOutput);
            }
        } catch (IOException exception) {
            // The failure is only logged with its stack trace; write returns normally, so callers
            // cannot tell whether the file on disk is current.
            TetraDataKubejs.LOGGER.warn("Failed to write tetra_data_kubejs typings", exception);
        }
    }

    /**
     * Works in three phases: collect keys into sorted, de-duplicated sets; derive the reference,
     * category and folder-path sets from the material and improvement keys; then append the
     * declarations in a fixed order. TypeScript type aliases and interfaces may refer to names
     * declared later in the file, which is why types such as hp_TetraMaterialImprovements can be
     * used before the line that declares them.
     */
    private static String buildTypings(
            Collection<ScriptedTetraEntry> entries,
            Map<String, ? extends Collection<String>> knownKeysByDirectory,
            Collection<String> knownEffectKeys,
            Collection<String> knownAttributeKeys,
            Collection<String> knownModuleVariantKeys,
            Map<String, ? extends Collection<String>> knownModuleVariantsByModule,
            Collection<String> knownImprovementGroups,
            Collection<String> knownSlotKeys,
            Collection<String> knownMaterialImprovementKeys
    ) {
        // Seeded with one empty TreeSet for each completion directory, so only those directories
        // can collect keys. The TreeSets sort and de-duplicate, making the output independent of
        // input order, which the change check in write relies on.
        Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            keysByDirectory.put(directory, new TreeSet<>());
        }

        // Starts from the built-in effect keys, so the effect union is never empty even when
        // knownEffectKeys is null.
        SortedSet<String> effectKeys = new TreeSet<>(TetraDataUtil.MATERIAL_EFFECT_KEYS);
        // Attribute keys likewise start from the base set returned by
        // TetraDataUtil.baseKnownAttributeKeys.
        SortedSet<String> attributeKeys = new TreeSet<>(TetraDataUtil.baseKnownAttributeKeys());
        // These five sets start empty; any of them that stays empty becomes the bare "(string &
        // {})" type in the output.
        SortedSet<String> moduleVariantKeys = new TreeSet<>();
        Map<String, SortedSet<String>> moduleVariantsByModule = new LinkedHashMap<>();
        SortedSet<String> improvementGroups = new TreeSet<>();
        SortedSet<String> slotKeys = new TreeSet<>();
        SortedSet<String> materialImprovementKeys = new TreeSet<>();

        // Script entries whose directory is not a completion directory find no set here and are
        // dropped without a message.
        for (ScriptedTetraEntry entry : entries) {
            SortedSet<String> keys = keysByDirectory.get(entry.getDirectory());
            if (keys != null) {
                keys.add(entry.getKey());
            }
        }
        // Only the completion directories are looked up, so any other map keys in
        // knownKeysByDirectory are ignored.
        if (knownKeysByDirectory != null) {
            for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
                Collection<String> knownKeys = knownKeysByDirectory.get(directory);
                if (knownKeys != null) {
                    // The get cannot return null here, because every completion directory was
                    // seeded in the loop above.
                    keysByDirectory.get(directory).addAll(knownKeys);
                }
            }
        }
        if (knownEffectKeys != null) {
            effectKeys.addAll(knownEffectKeys);
        }
        if (knownAttributeKeys != null) {
            attributeKeys.addAll(knownAttributeKeys);
        }
        if (knownModuleVariantKeys != null) {
            moduleVariantKeys.addAll(knownModuleVariantKeys);
        }
        // Each module key gets its own set even when its variants are null, and every variant is
        // also added to the flat moduleVariantKeys set. The flat union therefore covers the
        // variants of all modules.
        if (knownModuleVariantsByModule != null) {
            knownModuleVariantsByModule.forEach((moduleKey, variants) -> {
                SortedSet<String> moduleVariants = moduleVariantsByModule.computeIfAbsent(moduleKey, ignored -> new TreeSet<>());
                if (variants != null) {
                    moduleVariants.addAll(variants);
                    moduleVariantKeys.addAll(variants);
                }
            });
        }
        if (knownImprovementGroups != null) {
            improvementGroups.addAll(knownImprovementGroups);
        }
        if (knownSlotKeys != null) {
            slotKeys.addAll(knownSlotKeys);
        }
        if (knownMaterialImprovementKeys != null) {
            materialImprovementKeys.addAll(knownMaterialImprovementKeys);
        }

        // References carry the "tetra:" prefix plus every parent folder. If normalizeKey yields
        // "metal/iron", this adds "tetra:metal/iron" and "tetra:metal/".
        SortedSet<String> materialReferences = buildKeyReferences(keysByDirectory.get("materials"));
        // Categories come from the raw, un-normalized material keys: "metal/iron" gives "metal",
        // while keys with no '/' or a leading '/' give nothing.
        SortedSet<String> materialCategories = buildFirstSegments(keysByDirectory.get("materials"));
        SortedSet<String> improvementReferences = buildKeyReferences(keysByDirectory.get("improvements"));
        // Improvement paths are folder prefixes without the "tetra:" prefix, taken from keys after
        // normalizeVariantKey.
        SortedSet<String> improvementPaths = buildFolderPaths(keysByDirectory.get("improvements"));

        // Everything from here to the return is appended to one builder. The order of the lines
        // only sets the order of the file, since TypeScript resolves the names across the whole
        // file.
        StringBuilder builder = new StringBuilder();
        builder.append("// Generated by tetra_data_kubejs.\n");
        builder.append("// Existing Tetra keys become more complete after the first server/resource reload.\n\n");
        // The directory union uses ALL_DIRECTORIES, while key unions exist only for the completion
        // directories. A directory outside that set can be named in data() and entry() but gets no
        // key suggestions.
        builder.append("type hp_TetraDataDirectory = ").append(toUnion(TetraDataUtil.ALL_DIRECTORIES)).append(";\n");
        // Each key union lists the sorted keys as quoted literals, followed by the open string
        // type described at toUnion.
        builder.append("type hp_TetraMaterialKey = ").append(toUnion(keysByDirectory.get("materials"))).append(";\n");
        builder.append("type hp_TetraMaterialCategory = ").append(toUnion(materialCategories)).append(";\n");
        builder.append("type hp_TetraModuleKey = ").append(toUnion(keysByDirectory.get("modules"))).append(";\n");
        builder.append("type hp_TetraModuleVariantKey = ").append(toUnion(moduleVariantKeys)).append(";\n");
        // The map's properties come from the module keys in the modules directory, not from the
        // variant map's own keys. A module that appears only in knownModuleVariantsByModule
        // therefore gets no property.
        builder.append("type hp_TetraModuleVariantMap = ").append(toModuleVariantMap(moduleVariantsByModule, keysByDirectory.get("modules"))).append(";\n");
        // A conditional type: for a module key that has a property in the map, the variant type
        // narrows to that module's union; otherwise it falls back to the flat variant union. Since
        // every union ends in (string & {}), any string still type-checks, and the narrowing
        // changes only which literals are suggested.
        builder.append("type hp_TetraModuleVariantFor<K extends hp_TetraModuleKey> = K extends keyof hp_TetraModuleVariantMap ? hp_TetraModuleVariantMap[K] : hp_TetraModuleVariantKey;\n");
        builder.append("type hp_TetraImprovementKey = ").append(toUnion(keysByDirectory.get("improvements"))).append(";\n");
        builder.append("type hp_TetraImprovementPath = ").append(toUnion(improvementPaths)).append(";\n");
        builder.append("type hp_TetraImprovementGroup = ").append(toUnion(improvementGroups)).append(";\n");
        builder.append("type hp_TetraMaterialImprovementKey = ").append(toUnion(materialImprovementKeys)).append(";\n");
        builder.append("type hp_TetraSchematicKey = ").append(toUnion(keysByDirectory.get("schematics"))).append(";\n");
        // The same presetNames call also fills the hp_TetraColors constant below, so the union and
        // the constant list the names returned by those two calls.
        builder.append("type hp_TetraColorPreset = ").append(toUnion(TetraColorUtil.presetNames())).append(";\n\n");
        builder.append("type hp_TetraIngredientOptions = { count?: number; nbt?: string };\n");
        builder.append("type hp_TetraSchematicIngredientOptions = { count?: number; nbt?: string | Record<string, any> };\n");
        // Intersecting string with {} keeps the Special.Item literals visible for completion while
        // still accepting any string; a plain "| string" would absorb the literals. Special is not
        // declared in this output, so the checker needs another declaration file that defines it.
        builder.append("type hp_TetraItemId = Special.Item | (string & {});\n");
        builder.append("type hp_TetraItemTag = Special.ItemTag | (string & {});\n");
        // Template literal types accept only strings that start with '#', either a known tag or
        // any other text.
        builder.append("type hp_TetraTaggedItem = `#${Special.ItemTag}` | `#${string}`;\n");
        // Ingredients can be a single id, a '#' tag, an id array or an object; the object form
        // repeats count and nbt for scripts that pass everything in one value.
        builder.append("type hp_TetraIngredientDefinition = hp_TetraItemId | hp_TetraTaggedItem | hp_TetraItemId[] | { item?: hp_TetraItemId; items?: hp_TetraItemId[]; tag?: hp_TetraItemTag; count?: number; nbt?: string };\n\n");
        builder.append("type hp_TetraMaterialEffectKey = ").append(toUnion(effectKeys)).append(";\n");
        builder.append("type hp_TetraAttributeKey = ").append(toUnion(attributeKeys)).append(";\n");
        // These fixed enum-like unions list the expected values but stay open to any string
        // through the trailing (string & {}).
        builder.append("type hp_TetraSchematicDisplayType = \"other\" | \"improvement\" | \"minor\" | \"major\" | (string & {});\n");
        builder.append("type hp_TetraSchematicRarity = \"temporary\" | \"hone\" | \"basic\" | (string & {});\n");
        builder.append("type hp_TetraSchematicPreview = \"always\" | \"revealable\" | \"applicable\" | \"never\" | (string & {});\n");
        builder.append("type hp_TetraModuleType = \"tetra:basic_module\" | \"tetra:multi_module\" | \"tetra:basic_major_module\" | \"tetra:multi_major_module\" | \"tetra:toolbelt_module\" | (string & {});\n");
        builder.append("type hp_TetraLayerPriority = \"LOWEST\" | \"LOWER\" | \"LOW\" | \"BASE\" | \"HIGH\" | \"HIGHER\" | \"HIGHEST\" | (string & {});\n");
        builder.append("type hp_TetraItemRarity = \"COMMON\" | \"UNCOMMON\" | \"RARE\" | \"EPIC\" | (string & {});\n");
        builder.append("type hp_TetraRequirementType = \"tetra:and\" | \"tetra:or\" | \"tetra:not\" | \"tetra:never\" | \"tetra:feature_flag\" | \"tetra:locked\" | \"tetra:improvement\" | \"tetra:accepts_improvement\" | \"tetra:module\" | \"tetra:aspect\" | \"tetra:perk\" | \"tetra:slot\" | (string & {});\n");
        // A level check is either one exact number or an object with optional min and max bounds.
        builder.append("type hp_TetraIntegerPredicate = number | { min?: number; max?: number };\n");
        builder.append("type hp_TetraSlotKey = ").append(toUnion(slotKeys)).append(";\n");
        builder.append("type hp_TetraMaterialReference = ").append(toUnion(materialReferences)).append(";\n");
        builder.append("type hp_TetraImprovementReference = ").append(toUnion(improvementReferences)).append(";\n");
        builder.append("type hp_TetraGlyph = { textureX?: number; textureY?: number; textureLocation?: string };\n");
        builder.append("type hp_TetraTransformVec3 = [number, number, number];\n");
        builder.append("type hp_TetraTransformRotation = [number, number, number] | [number, number, number, number];\n");
        // Unlike most unions in this file, the perspective list has no (string & {}) member, so
        // values outside these nine strings fail to type-check.
        builder.append("type hp_TetraModelPerspective = \"none\" | \"thirdperson_lefthand\" | \"thirdperson_righthand\" | \"firstperson_lefthand\" | \"firstperson_righthand\" | \"head\" | \"gui\" | \"ground\" | \"fixed\";\n");
        // The intersection with Record<string, any> lets model objects carry extra properties
        // beyond the named ones, while the named ones keep their types.
        builder.append("type hp_TetraFlatModel = {\n");
        builder.append("  type?: string;\n");
        builder.append("  location: string;\n");
        builder.append("  renderType?: string;\n");
        builder.append("  transform?: {\n");
        builder.append("    translation?: hp_TetraTransformVec3;\n");
        builder.append("    scale?: hp_TetraTransformVec3;\n");
        builder.append("    rotation?: hp_TetraTransformRotation;\n");
        builder.append("  };\n");
        builder.append("  emission?: number;\n");
        builder.append("  tint?: hp_TetraColorPreset;\n");
        builder.append("  overlayTint?: hp_TetraColorPreset;\n");
        builder.append("  renderLayer?: hp_TetraLayerPriority;\n");
        builder.append("  perspectives?: hp_TetraModelPerspective[];\n");
        builder.append("  invertPerspectives?: boolean;\n");
        builder.append("} & Record<string, any>;\n");
        builder.append("type hp_TetraModelRef = hp_TetraFlatModel;\n");
        // Here nbt is an object, unlike the string nbt in the ingredient option types above.
        builder.append("type hp_TetraSchematicIngredient = { items?: hp_TetraItemId[]; tag?: hp_TetraItemTag; nbt?: Record<string, any>; count?: number };\n");
        // Each requirement shape fixes its type property to one literal, so TypeScript can tell
        // the shapes apart. "and" and "or" nest further requirements through the recursive
        // hp_TetraSchematicRequirement alias.
        builder.append("type hp_TetraSchematicRequirementAnd = {\n");
        builder.append("  type: \"tetra:and\";\n");
        builder.append("  requirements: hp_TetraSchematicRequirement[];\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementOr = {\n");
        builder.append("  type: \"tetra:or\";\n");
        builder.append("  requirements: hp_TetraSchematicRequirement[];\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementNot = {\n");
        builder.append("  type: \"tetra:not\";\n");
        builder.append("  requirement: hp_TetraSchematicRequirement;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementNever = {\n");
        builder.append("  type: \"tetra:never\";\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementSlot = {\n");
        builder.append("  type: \"tetra:slot\";\n");
        builder.append("  slot: hp_TetraSlotKey;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementModule = {\n");
        builder.append("  type: \"tetra:module\";\n");
        builder.append("  module?: hp_TetraModuleKey;\n");
        builder.append("  variant?: hp_TetraModuleVariantKey;\n");
        // The trailing | string accepts any material text in addition to the known material keys.
        builder.append("  material?: hp_TetraMaterialKey | string;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementAcceptsImprovement = {\n");
        builder.append("  type: \"tetra:accepts_improvement\";\n");
        // accepts_improvement takes a plain level number, while tetra:improvement below takes an
        // integer predicate with optional min and max.
        builder.append("  improvement: hp_TetraMaterialImprovementKey;\n");
        builder.append("  level?: number;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementHasImprovement = {\n");
        builder.append("  type: \"tetra:improvement\";\n");
        builder.append("  improvement: hp_TetraMaterialImprovementKey;\n");
        builder.append("  level?: hp_TetraIntegerPredicate;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementAspect = {\n");
        builder.append("  type: \"tetra:aspect\";\n");
        builder.append("  aspect: string;\n");
        builder.append("  level?: hp_TetraIntegerPredicate;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementFeatureFlag = {\n");
        builder.append("  type: \"tetra:feature_flag\";\n");
        builder.append("  feature: string;\n");
        builder.append("  flag?: string;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementPerk = {\n");
        builder.append("  type: \"tetra:perk\";\n");
        builder.append("  perk: string;\n");
        builder.append("  level?: hp_TetraIntegerPredicate;\n");
        builder.append("};\n");
        builder.append("type hp_TetraSchematicRequirementLocked = {\n");
        builder.append("  type: \"tetra:locked\";\n");
        builder.append("  key: string;\n");
        builder.append("};\n");
        // The union is closed: an object whose type is outside these twelve literals matches none
        // of its members and fails to type-check, even though hp_TetraRequirementType accepts any
        // string.
        builder.append("type hp_TetraSchematicRequirement =\n");
        builder.append("  | hp_TetraSchematicRequirementAnd\n");
        builder.append("  | hp_TetraSchematicRequirementOr\n");
        builder.append("  | hp_TetraSchematicRequirementNot\n");
        builder.append("  | hp_TetraSchematicRequirementNever\n");
        builder.append("  | hp_TetraSchematicRequirementSlot\n");
        builder.append("  | hp_TetraSchematicRequirementModule\n");
        builder.append("  | hp_TetraSchematicRequirementAcceptsImprovement\n");
        builder.append("  | hp_TetraSchematicRequirementHasImprovement\n");
        builder.append("  | hp_TetraSchematicRequirementAspect\n");
        builder.append("  | hp_TetraSchematicRequirementFeatureFlag\n");
        builder.append("  | hp_TetraSchematicRequirementPerk\n");
        builder.append("  | hp_TetraSchematicRequirementLocked;\n");
        builder.append("type hp_TetraRequiredTools = Record<string, number | string>;\n");
        // Standard outcomes take an optional single ingredient; material outcomes below require a
        // materials list and add count and tool scaling factors.
        builder.append("type hp_TetraSchematicStandardOutcome = {\n");
        builder.append("  material?: hp_TetraSchematicIngredient;\n");
        builder.append("  materialSlot?: number;\n");
        builder.append("  experienceCost?: number;\n");
        builder.append("  requiredTools?: hp_TetraRequiredTools;\n");
        builder.append("  moduleKey?: hp_TetraModuleKey;\n");
        builder.append("  moduleVariant?: hp_TetraModuleVariantKey;\n");
        builder.append("  improvements?: hp_TetraMaterialImprovements;\n");
        builder.append("  hidden?: boolean;\n");
        builder.append("} & Record<string, any>;\n");
        builder.append("type hp_TetraSchematicMaterialOutcome = {\n");
        builder.append("  materials: hp_TetraMaterialReference[];\n");
        builder.append("  materialSlot?: number;\n");
        builder.append("  experienceCost?: number;\n");
        builder.append("  countFactor?: number;\n");
        builder.append("  countOffset?: number;\n");
        builder.append("  toolFactor?: number;\n");
        builder.append("  toolOffset?: number;\n");
        builder.append("  requiredTools?: hp_TetraRequiredTools;\n");
        builder.append("  moduleKey?: hp_TetraModuleKey;\n");
        builder.append("  moduleVariant?: hp_TetraModuleVariantKey;\n");
        builder.append("  improvements?: hp_TetraMaterialImprovements;\n");
        builder.append("  hidden?: boolean;\n");
        builder.append("} & Record<string, any>;\n");
        builder.append("type hp_TetraSchematicOutcome = hp_TetraSchematicStandardOutcome | hp_TetraSchematicMaterialOutcome;\n");
        // An effect value is either one number or a pair of numbers.
        builder.append("type hp_TetraEffectValue = number | [number, number];\n");
        // The first tuple form offers the known effect keys for completion; the second accepts any
        // string key with the same value type.
        builder.append("type hp_TetraEffectEntry = [hp_TetraMaterialEffectKey, hp_TetraEffectValue] | [string, hp_TetraEffectValue];\n");
        builder.append("type hp_TetraAttributeEntry = [hp_TetraAttributeKey, number] | [string, number];\n");
        // Partial<Record<known keys>> suggests the known keys, and the intersection with
        // Record<string, …> allows any other key. In both cases every value must match the value
        // type.
        builder.append("type hp_TetraMaterialEffects = Partial<Record<hp_TetraMaterialEffectKey, hp_TetraEffectValue>> & Record<string, hp_TetraEffectValue>;\n");
        builder.append("type hp_TetraMaterialAttributes = Partial<Record<hp_TetraAttributeKey, number>> & Record<string, number>;\n\n");
        builder.append("type hp_TetraMaterialImprovements = Partial<Record<hp_TetraMaterialImprovementKey, number>> & Record<string, number>;\n\n");
        // Tool data maps a tool key to a level, or to a pair of level and efficiency.
        builder.append("type hp_TetraTieredData = Record<string, number | string | [number | string, number]>;\n");
        builder.append("type hp_TetraModuleExtract = {\n");
        builder.append("  primaryAttributes?: hp_TetraMaterialAttributes;\n");
        builder.append("  secondaryAttributes?: hp_TetraMaterialAttributes;\n");
        builder.append("  tertiaryAttributes?: hp_TetraMaterialAttributes;\n");
        builder.append("  primaryEffects?: hp_TetraMaterialEffects;\n");
        builder.append("  secondaryEffects?: hp_TetraMaterialEffects;\n");
        builder.append("  tertiaryEffects?: hp_TetraMaterialEffects;\n");
        builder.append("  durability?: number;\n");
        builder.append("  durabilityMultiplier?: number;\n");
        builder.append("  integrity?: number;\n");
        builder.append("  magicCapacity?: number;\n");
        builder.append("  tools?: hp_TetraTieredData;\n");
        builder.append("  glyph?: hp_TetraGlyph;\n");
        builder.append("  models?: hp_TetraModelRef[];\n");
        builder.append("  availableTextures?: string[];\n");
        builder.append("} & Record<string, any>;\n");
        // A module variant object; key narrows to known variant keys, and the localizable texts
        // accept a single string or a map of strings.
        builder.append("type hp_TetraModuleVariant = {\n");
        builder.append("  key?: hp_TetraModuleVariantKey;\n");
        builder.append("  name?: string | Record<string, string>;\n");
        builder.append("  itemName?: string | Record<string, string>;\n");
        builder.append("  description?: string | Record<string, string>;\n");
        builder.append("  prefix?: string | Record<string, string>;\n");
        builder.append("  materials?: hp_TetraMaterialReference[];\n");
        builder.append("  category?: string;\n");
        builder.append("  durability?: number;\n");
        builder.append("  durabilityMultiplier?: number;\n");
        builder.append("  integrity?: number;\n");
        builder.append("  magicCapacity?: number;\n");
        builder.append("  attributes?: hp_TetraMaterialAttributes;\n");
        builder.append("  tools?: hp_TetraTieredData;\n");
        builder.append("  effects?: hp_TetraMaterialEffects;\n");
        builder.append("  aspects?: Record<string, number>;\n");
        builder.append("  tags?: string[];\n");
        builder.append("  rarity?: hp_TetraItemRarity;\n");
        builder.append("  glyph?: hp_TetraGlyph;\n");
        builder.append("  prefixPriority?: hp_TetraLayerPriority;\n");
        builder.append("  models?: hp_TetraModelRef[];\n");
        builder.append("  extract?: hp_TetraModuleExtract;\n");
        builder.append("} & Record<string, any>;\n\n");
        // The constant gives each preset a property whose type is its own name as a literal: a
        // preset named x produces x: "x". The names are written unquoted and unescaped, so each
        // must be a valid TypeScript property name.
        builder.append("declare const hp_TetraColors: {\n");
        for (String color : TetraColorUtil.presetNames()) {
            builder.append("  ").append(color).append(": \"").append(color).append("\";\n");
        }
        builder.append("};\n\n");
        // Every method returns this, so when a sub-interface inherits these methods, chained calls
        // keep the sub-interface type.
        builder.append("declare interface hp_TetraDataBuilder {\n");
        builder.append("  data(data: Record<string, any> | any[]): this;\n");
        builder.append("  merge(data: Record<string, any> | any[]): this;\n");
        builder.append("  mergeExisting(): this;\n");
        builder.append("  mergeExisting(enabled: boolean): this;\n");
        builder.append("  copyFrom(sourceKey: string): this;\n");
        builder.append("  replace(): this;\n");
        builder.append("  replace(enabled: boolean): this;\n");
        builder.append("  lang(fullKey: string, value: string): this;\n");
        builder.append("  lang(language: string, fullKey: string, value: string): this;\n");
        builder.append("}\n\n");
        // Overloads describe the call shapes the material builder accepts, for example stats as
        // three numbers or as one three-element array.
        builder.append("declare interface hp_TetraMaterialBuilder extends hp_TetraDataBuilder {\n");
        builder.append("  name(value: string): this;\n");
        builder.append("  name(language: string, value: string): this;\n");
        builder.append("  prefix(value: string): this;\n");
        builder.append("  prefix(language: string, value: string): this;\n");
        builder.append("  category(value: string): this;\n");
        builder.append("  hidden(): this;\n");
        builder.append("  hidden(value: boolean): this;\n");
        builder.append("  hidden(hidden: boolean, hiddenOutcomes: boolean): this;\n");
        builder.append("  stats(primary: number, secondary: number, tertiary: number): this;\n");
        builder.append("  stats(values: [number, number, number]): this;\n");
        builder.append("  durability(value: number): this;\n");
        builder.append("  integrity(gain: number, cost: number): this;\n");
        builder.append("  integrity(values: [number, number]): this;\n");
        builder.append("  magicCapacity(value: number): this;\n");
        builder.append("  tool(level: number | string, efficiency: number): this;\n");
        builder.append("  tool(values: [number | string, number]): this;\n");
        builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  aspects(value: Record<string, number>): this;\n");
        builder.append("  improvements(value: hp_TetraMaterialImprovements): this;\n");
        builder.append("  item(value: hp_TetraItemId): this;\n");
        builder.append("  item(value: hp_TetraItemId, count: number): this;\n");
        builder.append("  items(values: hp_TetraItemId[]): this;\n");
        builder.append("  itemTag(value: hp_TetraItemTag): this;\n");
        builder.append("  itemNbt(value: string): this;\n");
        builder.append("  count(value: number): this;\n");
        builder.append("  ingredient(value: hp_TetraIngredientDefinition): this;\n");
        builder.append("  ingredient(value: string, count: number): this;\n");
        builder.append("  ingredient(value: string, options: hp_TetraIngredientOptions): this;\n");
        builder.append("  ingredient(value: hp_TetraIngredientDefinition, options: hp_TetraIngredientOptions): this;\n");
        builder.append("  requires(value: Record<string, number | string>): this;\n");
        builder.append("  tags(values: string | string[]): this;\n");
        builder.append("  addTag(value: string): this;\n");
        builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
        builder.append("  textureTint(value: hp_TetraColorPreset): this;\n");
        builder.append("  tint(value: hp_TetraColorPreset): this;\n");
        builder.append("  tint(glyph: hp_TetraColorPreset, texture: hp_TetraColorPreset): this;\n");
        builder.append("  textures(values: string | string[]): this;\n");
        builder.append("  addTexture(value: string): this;\n");
        builder.append("  textureOverrides(values: string | string[]): this;\n");
        builder.append("  addTextureOverride(value: string): this;\n");
        builder.append("  tintOverrides(): this;\n");
        builder.append("  tintOverrides(value: boolean): this;\n");
        builder.append("  experienceCost(value: number): this;\n");
        builder.append("  features(values: string | string[]): this;\n");
        builder.append("  addFeature(value: string): this;\n");
        builder.append("}\n\n");
        // addVariant without arguments returns a variant builder whose done returns this module
        // builder; the callback form returns this module builder directly.
        builder.append("declare interface hp_TetraModuleBuilder extends hp_TetraDataBuilder {\n");
        builder.append("  name(value: string): this;\n");
        builder.append("  name(language: string, value: string): this;\n");
        builder.append("  materialName(value: string): this;\n");
        builder.append("  materialName(language: string, value: string): this;\n");
        builder.append("  itemName(value: string): this;\n");
        builder.append("  itemName(language: string, value: string): this;\n");
        builder.append("  description(value: string): this;\n");
        builder.append("  description(language: string, value: string): this;\n");
        builder.append("  prefix(value: string): this;\n");
        builder.append("  prefix(language: string, value: string): this;\n");
        builder.append("  slots(values: hp_TetraSlotKey | hp_TetraSlotKey[]): this;\n");
        builder.append("  slots(...values: hp_TetraSlotKey[]): this;\n");
        builder.append("  addSlot(value: hp_TetraSlotKey): this;\n");
        builder.append("  slotSuffixes(values: string | string[]): this;\n");
        builder.append("  addSlotSuffix(value: string): this;\n");
        builder.append("  type(value: hp_TetraModuleType): this;\n");
        builder.append("  improvements(values: hp_TetraImprovementReference | hp_TetraImprovementReference[]): this;\n");
        builder.append("  addImprovement(value: hp_TetraImprovementReference): this;\n");
        builder.append("  renderLayer(value: hp_TetraLayerPriority): this;\n");
        builder.append("  namePriority(value: hp_TetraLayerPriority): this;\n");
        builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
        builder.append("  tweakKey(value: string): this;\n");
        builder.append("  variants(values: hp_TetraModuleVariant[]): this;\n");
        builder.append("  addVariant(): hp_TetraModuleVariantBuilder;\n");
        builder.append("  addVariant(callback: (variant: hp_TetraModuleVariantBuilder) => void): this;\n");
        builder.append("  variantData(value: hp_TetraModuleVariant): this;\n");
        builder.append("}\n\n");
        // path uses the improvement folder-path union. extract and atLevel follow the same
        // pattern: without a callback they return a child builder, with a callback they return
        // this builder.
        builder.append("declare interface hp_TetraImprovementBuilder extends hp_TetraDataBuilder {\n");
        builder.append("  path(value: hp_TetraImprovementPath): this;\n");
        builder.append("  name(value: string): this;\n");
        builder.append("  name(language: string, value: string): this;\n");
        builder.append("  description(value: string): this;\n");
        builder.append("  description(language: string, value: string): this;\n");
        builder.append("  improvementKey(value: string): this;\n");
        builder.append("  level(value: number): this;\n");
        builder.append("  group(value: hp_TetraImprovementGroup): this;\n");
        builder.append("  durability(value: number): this;\n");
        builder.append("  durabilityMultiplier(value: number): this;\n");
        builder.append("  integrity(value: number): this;\n");
        builder.append("  magicCapacity(value: number): this;\n");
        builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  tools(value: hp_TetraTieredData): this;\n");
        builder.append("  tool(key: string, level: number | string): this;\n");
        builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
        builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  aspects(value: Record<string, number>): this;\n");
        builder.append("  tags(values: string | string[]): this;\n");
        builder.append("  addTag(value: string): this;\n");
        builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
        builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
        builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
        builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
        builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
        builder.append("  addModel(value: hp_TetraModelRef): this;\n");
        builder.append("  addModel(location: string): this;\n");
        builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
        // The extract builder's type parameter is this builder, so calling done on the extract
        // builder returns to the improvement builder.
        builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraImprovementBuilder>;\n");
        builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraImprovementBuilder>) => void): this;\n");
        builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
        builder.append("  atLevel(value: number): hp_TetraImprovementLevelBuilder;\n");
        builder.append("  atLevel(value: number, callback: (level: hp_TetraImprovementLevelBuilder) => void): this;\n");
        builder.append("}\n\n");
        // Has the same setters as the improvement builder but no name or path; done returns to the
        // improvement builder that opened it.
        builder.append("declare interface hp_TetraImprovementLevelBuilder {\n");
        builder.append("  data(data: Record<string, any>): this;\n");
        builder.append("  merge(data: Record<string, any>): this;\n");
        builder.append("  level(value: number): this;\n");
        builder.append("  group(value: hp_TetraImprovementGroup): this;\n");
        builder.append("  durability(value: number): this;\n");
        builder.append("  durabilityMultiplier(value: number): this;\n");
        builder.append("  integrity(value: number): this;\n");
        builder.append("  magicCapacity(value: number): this;\n");
        builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  tools(value: hp_TetraTieredData): this;\n");
        builder.append("  tool(key: string, level: number | string): this;\n");
        builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
        builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  aspects(value: Record<string, number>): this;\n");
        builder.append("  tags(values: string | string[]): this;\n");
        builder.append("  addTag(value: string): this;\n");
        builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
        builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
        builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
        builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
        builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
        builder.append("  addModel(value: hp_TetraModelRef): this;\n");
        builder.append("  addModel(location: string): this;\n");
        builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
        builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraImprovementLevelBuilder>;\n");
        builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraImprovementLevelBuilder>) => void): this;\n");
        builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
        builder.append("  done(): hp_TetraImprovementBuilder;\n");
        builder.append("}\n\n");
        // done returns the module builder, matching the no-argument addVariant overload.
        builder.append("declare interface hp_TetraModuleVariantBuilder {\n");
        builder.append("  data(data: hp_TetraModuleVariant): this;\n");
        builder.append("  merge(data: hp_TetraModuleVariant): this;\n");
        builder.append("  key(value: hp_TetraModuleVariantKey): this;\n");
        builder.append("  name(value: string): this;\n");
        builder.append("  name(language: string, value: string): this;\n");
        builder.append("  itemName(value: string): this;\n");
        builder.append("  itemName(language: string, value: string): this;\n");
        builder.append("  description(value: string): this;\n");
        builder.append("  description(language: string, value: string): this;\n");
        builder.append("  prefix(value: string): this;\n");
        builder.append("  prefix(language: string, value: string): this;\n");
        builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
        builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
        builder.append("  category(value: string): this;\n");
        builder.append("  durability(value: number): this;\n");
        builder.append("  durabilityMultiplier(value: number): this;\n");
        builder.append("  integrity(value: number): this;\n");
        builder.append("  magicCapacity(value: number): this;\n");
        builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  tools(value: hp_TetraTieredData): this;\n");
        builder.append("  tool(key: string, level: number | string): this;\n");
        builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
        builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  aspects(value: Record<string, number>): this;\n");
        builder.append("  tags(values: string | string[]): this;\n");
        builder.append("  addTag(value: string): this;\n");
        builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
        builder.append("  glyph(value: hp_TetraGlyph): this;\n");
        builder.append("  glyph(textureX: number, textureY: number): this;\n");
        builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
        builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
        builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
        builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
        builder.append("  addModel(value: hp_TetraModelRef): this;\n");
        builder.append("  addModel(location: string): this;\n");
        builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
        builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraModuleVariantBuilder>;\n");
        builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraModuleVariantBuilder>) => void): this;\n");
        builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
        builder.append("  done(): hp_TetraModuleBuilder;\n");
        builder.append("}\n\n");
        // TParent defaults to any, so one interface serves the improvement, level and variant
        // builders. Each of them passes its own type, and done then returns that parent.
        builder.append("declare interface hp_TetraModuleExtractBuilder<TParent = any> {\n");
        builder.append("  data(data: hp_TetraModuleExtract): this;\n");
        builder.append("  merge(data: hp_TetraModuleExtract): this;\n");
        builder.append("  primaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  primaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  primaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  secondaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  secondaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  secondaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  tertiaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
        builder.append("  tertiaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  tertiaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
        builder.append("  primaryEffects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  primaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  primaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  secondaryEffects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  secondaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  secondaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  tertiaryEffects(value: hp_TetraMaterialEffects): this;\n");
        builder.append("  tertiaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  tertiaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
        builder.append("  durability(value: number): this;\n");
        builder.append("  durabilityMultiplier(value: number): this;\n");
        builder.append("  integrity(value: number): this;\n");
        builder.append("  magicCapacity(value: number): this;\n");
        builder.append("  tools(value: hp_TetraTieredData): this;\n");
        builder.append("  tool(key: string, level: number | string): this;\n");
        builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
        builder.append("  glyph(value: hp_TetraGlyph): this;\n");
        builder.append("  glyph(textureX: number, textureY: number): this;\n");
        builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
        builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
        builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
        builder.append("  addModel(value: hp_TetraModelRef): this;\n");
        builder.append("  addModel(location: string): this;\n");
        builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
        builder.append("  availableTextures(values: string | string[]): this;\n");
        builder.append("  addAvailableTexture(value: string): this;\n");
        builder.append("  done(): TParent;\n");
        builder.append("}\n\n");
        // Requirement and outcome builders follow the same split: without a callback they return
        // the child builder, with a callback they return this schematic builder.
        builder.append("declare interface hp_TetraSchematicBuilder extends hp_TetraDataBuilder {\n");
        builder.append("  name(value: string): this;\n");
        builder.append("  name(language: string, value: string): this;\n");
        builder.append("  description(value: string): this;\n");
        builder.append("  description(language: string, value: string): this;\n");
        builder.append("  slot(slotNumber: number, value: string): this;\n");
        builder.append("  slot(language: string, slotNumber: number, value: string): this;\n");
        builder.append("  localizationKey(value: string): this;\n");
        builder.append("  slots(values: hp_TetraSlotKey | hp_TetraSlotKey[]): this;\n");
        builder.append("  slots(...values: hp_TetraSlotKey[]): this;\n");
        builder.append("  addSlot(value: hp_TetraSlotKey): this;\n");
        builder.append("  keySuffixes(values: string | string[]): this;\n");
        builder.append("  addKeySuffix(value: string): this;\n");
        builder.append("  materialSlotCount(value: number): this;\n");
        builder.append("  repair(): this;\n");
        builder.append("  repair(value: boolean): this;\n");
        builder.append("  hone(): this;\n");
        builder.append("  hone(value: boolean): this;\n");
        builder.append("  requirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicBuilder>;\n");
        builder.append("  requirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicBuilder>) => void): this;\n");
        builder.append("  materialRevealSlot(value: number): this;\n");
        builder.append("  displayType(value: hp_TetraSchematicDisplayType): this;\n");
        builder.append("  rarity(value: hp_TetraSchematicRarity): this;\n");
        builder.append("  glyph(value: hp_TetraGlyph): this;\n");
        builder.append("  glyph(textureX: number, textureY: number): this;\n");
        builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
        builder.append("  translation(value: Record<string, any>): this;\n");
        builder.append("  preview(value: hp_TetraSchematicPreview): this;\n");
        builder.append("  applicableMaterials(values: string | string[]): this;\n");
        builder.append("  addApplicableMaterial(value: string): this;\n");
        builder.append("  outcomes(values: hp_TetraSchematicOutcome[]): this;\n");
        builder.append("  addOutcome(): hp_TetraSchematicOutcomeBuilder;\n");
        builder.append("  addOutcome(callback: (outcome: hp_TetraSchematicOutcomeBuilder) => void): this;\n");
        builder.append("  outcomeData(value: hp_TetraSchematicOutcome): this;\n");
        builder.append("}\n\n");
        builder.append("declare interface hp_TetraSchematicOutcomeBuilder {\n");
        builder.append("  data(data: hp_TetraSchematicOutcome): this;\n");
        builder.append("  merge(data: hp_TetraSchematicOutcome): this;\n");
        builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
        builder.append("  addMaterialReference(value: hp_TetraMaterialReference): this;\n");
        builder.append("  item(value: hp_TetraItemId): this;\n");
        builder.append("  item(value: hp_TetraItemId, count: number): this;\n");
        builder.append("  items(values: hp_TetraItemId[]): this;\n");
        builder.append("  itemTag(value: hp_TetraItemTag): this;\n");
        builder.append("  ingredientCount(value: number): this;\n");
        builder.append("  ingredientNbt(value: string | Record<string, any>): this;\n");
        builder.append("  ingredient(value: hp_TetraIngredientDefinition): this;\n");
        builder.append("  ingredient(value: string, count: number): this;\n");
        builder.append("  ingredient(value: string, options: hp_TetraSchematicIngredientOptions): this;\n");
        builder.append("  ingredient(value: hp_TetraIngredientDefinition, options: hp_TetraSchematicIngredientOptions): this;\n");
        builder.append("  materialSlot(value: number): this;\n");
        builder.append("  experienceCost(value: number): this;\n");
        builder.append("  countFactor(value: number): this;\n");
        builder.append("  countOffset(value: number): this;\n");
        builder.append("  toolFactor(value: number): this;\n");
        builder.append("  toolOffset(value: number): this;\n");
        builder.append("  requiredTools(value: hp_TetraRequiredTools): this;\n");
        builder.append("  requiredTool(key: string, value: number | string): this;\n");
        // K is inferred from the module argument, and the variant parameter is typed with
        // hp_TetraModuleVariantFor<K>, so the second argument offers only that module's variants
        // when the map has a property for it.
        builder.append("  module<K extends hp_TetraModuleKey>(value: K, variant: hp_TetraModuleVariantFor<K>): this;\n");
        builder.append("  improvements(value: hp_TetraMaterialImprovements): this;\n");
        builder.append("  improvement(key: hp_TetraMaterialImprovementKey, level: number): this;\n");
        builder.append("  hidden(): this;\n");
        builder.append("  hidden(value: boolean): this;\n");
        builder.append("  done(): hp_TetraSchematicBuilder;\n");
        builder.append("}\n\n");
        // The shortcut methods and the generic type and field setters both build the same
        // requirement object shapes declared above.
        builder.append("declare interface hp_TetraSchematicRequirementBuilder<TParent = any> {\n");
        builder.append("  data(data: hp_TetraSchematicRequirement): this;\n");
        builder.append("  merge(data: hp_TetraSchematicRequirement): this;\n");
        builder.append("  type(value: hp_TetraRequirementType): this;\n");
        builder.append("  and(): this;\n");
        builder.append("  or(): this;\n");
        builder.append("  not(): this;\n");
        builder.append("  never(): this;\n");
        builder.append("  slot(value: hp_TetraSlotKey): this;\n");
        builder.append("  module<K extends hp_TetraModuleKey>(value: K, variant: hp_TetraModuleVariantFor<K>): this;\n");
        builder.append("  material(value: hp_TetraMaterialKey | string): this;\n");
        builder.append("  acceptsImprovement(value: hp_TetraMaterialImprovementKey): this;\n");
        builder.append("  acceptsImprovement(value: hp_TetraMaterialImprovementKey, level: number): this;\n");
        builder.append("  hasImprovement(value: hp_TetraMaterialImprovementKey): this;\n");
        builder.append("  hasImprovement(value: hp_TetraMaterialImprovementKey, level: hp_TetraIntegerPredicate): this;\n");
        builder.append("  aspect(value: string): this;\n");
        builder.append("  aspect(value: string, level: hp_TetraIntegerPredicate): this;\n");
        builder.append("  featureFlag(value: string): this;\n");
        builder.append("  perk(value: string): this;\n");
        builder.append("  perk(value: string, level: hp_TetraIntegerPredicate): this;\n");
        builder.append("  locked(value: string): this;\n");
        builder.append("  flag(value: string): this;\n");
        builder.append("  feature(value: string): this;\n");
        builder.append("  key(value: string): this;\n");
        builder.append("  improvement(value: hp_TetraMaterialImprovementKey): this;\n");
        builder.append("  level(value: hp_TetraIntegerPredicate): this;\n");
        builder.append("  level(min: number, max: number): this;\n");
        builder.append("  requirements(values: hp_TetraSchematicRequirement[]): this;\n");
        // Nested requirement builders take the current builder as their parent, so done climbs one
        // level at a time at any nesting depth.
        builder.append("  addRequirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>;\n");
        builder.append("  addRequirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>) => void): this;\n");
        builder.append("  requirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>;\n");
        builder.append("  requirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>) => void): this;\n");
        builder.append("  done(): TParent;\n");
        builder.append("}\n\n");
        // The category and key overloads both take plain strings; they differ only in which
        // literal union the editor suggests for the first argument.
        builder.append("declare interface hp_TetraDataRegistryEventJS {\n");
        builder.append("  material(category: hp_TetraMaterialCategory): hp_TetraMaterialBuilder;\n");
        builder.append("  material(category: hp_TetraMaterialCategory, data: Record<string, any>): hp_TetraMaterialBuilder;\n");
        builder.append("  material(key: hp_TetraMaterialKey): hp_TetraMaterialBuilder;\n");
        builder.append("  material(key: hp_TetraMaterialKey, data: Record<string, any>): hp_TetraMaterialBuilder;\n");
        builder.append("  material(category: hp_TetraMaterialCategory, key: string): hp_TetraMaterialBuilder;\n");
        builder.append("  material(category: hp_TetraMaterialCategory, key: string, data: Record<string, any>): hp_TetraMaterialBuilder;\n");
        builder.append("  module(key: hp_TetraModuleKey): hp_TetraModuleBuilder;\n");
        builder.append("  module(key: hp_TetraModuleKey, data: Record<string, any>): hp_TetraModuleBuilder;\n");
        // improvement takes no key; the builder's path method supplies the location instead.
        builder.append("  improvement(): hp_TetraImprovementBuilder;\n");
        builder.append("  schematic(key: hp_TetraSchematicKey): hp_TetraSchematicBuilder;\n");
        builder.append("  schematic(key: hp_TetraSchematicKey, data: Record<string, any>): hp_TetraSchematicBuilder;\n");
        // data and entry have identical overloads for any directory named in
        // hp_TetraDataDirectory.
        builder.append("  data(directory: hp_TetraDataDirectory, key: string): hp_TetraDataBuilder;\n");
        builder.append("  data(directory: hp_TetraDataDirectory, key: string, data: Record<string, any> | any[]): hp_TetraDataBuilder;\n");
        builder.append("  entry(directory: hp_TetraDataDirectory, key: string): hp_TetraDataBuilder;\n");
        builder.append("  entry(directory: hp_TetraDataDirectory, key: string, data: Record<string, any> | any[]): hp_TetraDataBuilder;\n");
        builder.append("  lang(fullKey: string, value: string): this;\n");
        builder.append("  lang(language: string, fullKey: string, value: string): this;\n");
        builder.append("}\n\n");
        // Interfaces in Internal merge by name with any other declarations of the same names, so
        // Java-named types such as TetraDataRegistryEventJS$MaterialBuilder gain the hp_ builder
        // members.
        builder.append("declare namespace Internal {\n");
        builder.append("  interface TetraDataRegistryEventJS extends hp_TetraDataRegistryEventJS {}\n");
        // The self-referencing bound on T keeps the declaration generic over its concrete
        // subclass, and its members still come from hp_TetraDataBuilder.
        builder.append("  interface TetraDataRegistryEventJS$AbstractBuilder<T extends Internal.TetraDataRegistryEventJS$AbstractBuilder<T>> extends hp_TetraDataBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$GenericBuilder extends hp_TetraDataBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$MaterialBuilder extends hp_TetraMaterialBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$ModuleBuilder extends hp_TetraModuleBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$ImprovementBuilder extends hp_TetraImprovementBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$ImprovementLevelBuilder extends hp_TetraImprovementLevelBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$ModuleVariantBuilder extends hp_TetraModuleVariantBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$ModuleExtractBuilder<P> extends hp_TetraModuleExtractBuilder<P> {}\n");
        builder.append("  interface TetraDataRegistryEventJS$SchematicBuilder extends hp_TetraSchematicBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$SchematicOutcomeBuilder extends hp_TetraSchematicOutcomeBuilder {}\n");
        builder.append("  interface TetraDataRegistryEventJS$SchematicRequirementBuilder<P> extends hp_TetraSchematicRequirementBuilder<P> {}\n");
        builder.append("}\n\n");
        // Declares the global entry point: register and queue each take a callback that receives
        // the registry event.
        builder.append("declare const hp_TetraDataEvents: {\n");
        builder.append("  register(callback: (event: hp_TetraDataRegistryEventJS) => void): void;\n");
        builder.append("  queue(callback: (event: hp_TetraDataRegistryEventJS) => void): void;\n");
        builder.append("};\n");
        return builder.toString();
    }

    // Builds a string-literal union that still accepts any other string
    private static String toUnion(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return "(string & {})";
        }

        StringJoiner joiner = new StringJoiner(" | ");
        for (String value : values) {
            joiner.add("\"" + escape(value) + "\"");
        }
        joiner.add("(string & {})");
        return joiner.toString();
    }

    /**
     * Returns the part before the first '/': "gem/ruby/raw" gives "gem". Keys without '/' (index
     * -1) and keys that start with '/' (index 0) add nothing, and the TreeSet merges repeats such
     * as two keys in the same category.
     */
    private static SortedSet<String> buildFirstSegments(Collection<String> values) {
        SortedSet<String> segments = new TreeSet<>();
        if (values == null) {
            return segments;
        }

        for (String value : values) {
            // Every caller passes a TreeSet from keysByDirectory or null, and a TreeSet with
            // natural ordering rejects null elements, so value is never null here.
            int separatorIndex = value.indexOf('/');
            if (separatorIndex > 0) {
                segments.add(value.substring(0, separatorIndex));
            }
        }

        return segments;
    }

    /**
     * Builds an object type literal with one quoted property per non-blank module key, in the
     * order of moduleKeys. For modules a and b with variants {a: [x]}, the result is { "a": "x" |
     * (string & {}); "b": (string & {}) }.
     */
    private static String toModuleVariantMap(Map<String, ? extends Collection<String>> variantsByModule, Collection<String> moduleKeys) {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        // wroteAny places the "; " separator only between properties and adds the space before the
        // closing brace only when at least one property was written. With no usable keys the
        // result is "{ }".
        boolean wroteAny = false;
        if (moduleKeys != null) {
            for (String moduleKey : moduleKeys) {
                if (moduleKey == null || moduleKey.isBlank()) {
                    continue;
                }
                if (wroteAny) {
                    builder.append("; ");
                }
                // A module without variants, or a null map, gets toUnion(null), the bare open
                // string type.
                Collection<String> variants = variantsByModule == null ? null : variantsByModule.get(moduleKey);
                builder.append("\"").append(escape(moduleKey)).append("\": ").append(toUnion(variants));
                wroteAny = true;
            }
        }
        if (wroteAny) {
            builder.append(" ");
        }
        builder.append("}");
        return builder.toString();
    }

    // Collects "tetra:"-prefixed keys plus every parent folder prefix ending in '/'
    private static SortedSet<String> buildKeyReferences(Collection<String> keys) {
        SortedSet<String> references = new TreeSet<>();
        if (keys == null) {
            return references;
        }

        // Folder prefixes are kept apart and added after the loop; because references is a
        // TreeSet, the final output is sorted no matter what order the folders were collected in.
        LinkedHashSet<String> folders = new LinkedHashSet<>();
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }

            String normalized = TetraDataUtil.normalizeKey(key);
            references.add("tetra:" + normalized);

            // Each pass finds the next '/' after the previous one and records the prefix up to and
            // including it, so every folder level gets its own entry.
            int separator = normalized.indexOf('/');
            while (separator >= 0) {
                folders.add("tetra:" + normalized.substring(0, separator + 1));
                separator = normalized.indexOf('/', separator + 1);
            }
        }

        references.addAll(folders);
        return references;
    }

    /**
     * Works like buildKeyReferences but without the "tetra:" prefix and without the keys
     * themselves: "a/b/c" yields "a/" and "a/b/". Null or blank keys are skipped.
     */
    private static SortedSet<String> buildFolderPaths(Collection<String> keys) {
        SortedSet<String> folders = new TreeSet<>();
        if (keys == null) {
            return folders;
        }

        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }

            String normalized = TetraDataUtil.normalizeVariantKey(key);
            int separator = normalized.indexOf('/');
            while (separator >= 0) {
                folders.add(normalized.substring(0, separator + 1));
                separator = normalized.indexOf('/', separator + 1);
            }

            // A key ending in '/' is itself a folder; the set keeps a single copy when the loop
            // above has already added it.
            if (normalized.endsWith("/")) {
                folders.add(normalized);
            }
        }

        return folders;
    }

    /**
     * Backslashes must be doubled before quotes are escaped. In the other order, a"b would become
     * a\"b and then a\\"b, which ends the TypeScript string literal early.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
