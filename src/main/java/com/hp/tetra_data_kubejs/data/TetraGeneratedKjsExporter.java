/*
 * Turns tetra-namespace data JSON and language files, read through a ResourceManager, into KubeJS
 * scripts made of builder calls inside hp_TetraDataEvents.queue. export writes one script per
 * schematic, module, material or improvement resource; exportGroupedBySchematicOutcome writes one
 * per schematic that also carries the module and improvement definitions its outcomes name. Each
 * converter works on a copy of the JSON: emit helpers remove the fields they can express as
 * dedicated calls, put back those they cannot, and a final merge call carries the rest.
 * Translations are loaded once into an ExportContext, and each entry point clears its own output
 * root before writing.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Static-only; every converter returns a full script ending in a newline, with the builder start
 * indented four spaces and chained calls eight, and appendExportBody relies on that first and last
 * line being the queue wrapper when it strips them.
 */
public final class TetraGeneratedKjsExporter {

    /**
     * Shared pretty-printing Gson; it renders every inline JSON argument and also parses the
     * language files in loadTranslations, so changing its settings changes both the script layout
     * and how lang files are read.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Order in which export walks the directories; it also sets the order of entries in
     * ExportSummary.counts, since each count is created on the first record for its directory. The
     * names are passed raw to toKjs, which normalizes them before choosing a converter.
     */
    private static final List<String> EXPORT_DIRECTORIES = List.of(
            "schematics",
            "modules",
            "materials",
            "improvements"
    );
    /**
     * Output root for per-resource export, below KubeJSPaths.DIRECTORY at server/exported; export
     * deletes everything under it before writing, so files placed here by hand are lost on the
     * next run.
     */
    private static final Path ROOT = KubeJSPaths.DIRECTORY.resolve("server")
            .resolve("exported")
            .resolve("tetra_data_kubejs_kjs_dump");
    /**
     * Output root for the grouped export, kept apart from ROOT so that each entry point clears
     * only its own tree.
     */
    private static final Path GROUPED_ROOT = KubeJSPaths.DIRECTORY.resolve("server")
            .resolve("exported")
            .resolve("tetra_data_kubejs_grouped_kjs_dump");

    private TetraGeneratedKjsExporter() {
    }

    /**
     * Writes one script per tetra JSON resource in EXPORT_DIRECTORIES and returns counts keyed by
     * directory name. The root is wiped first, so scripts for resources that no longer exist do
     * not linger; an IOException from deleting or writing stops the export partway and propagates
     * to the caller. Translations are loaded once here and shared by every converter through the
     * context.
     */
    public static ExportSummary export(ResourceManager resourceManager) throws IOException {
        clearDirectory(ROOT);
        Files.createDirectories(ROOT);

        ExportContext context = new ExportContext(resourceManager, loadTranslations(resourceManager));
        ExportSummary summary = new ExportSummary(ROOT);
        for (String directory : EXPORT_DIRECTORIES) {
            exportDirectory(context, directory, summary);
        }
        return summary;
    }
    /**
     * Writes one script per schematic into GROUPED_ROOT/module or GROUPED_ROOT/improvement, each
     * holding the module and improvement definitions its outcomes name followed by the schematic
     * itself, all inside a single queue callback. Counts in the summary are keyed by those two
     * folder names rather than by data directory.
     */
    public static ExportSummary exportGroupedBySchematicOutcome(ResourceManager resourceManager) throws IOException {
        clearDirectory(GROUPED_ROOT);
        Files.createDirectories(GROUPED_ROOT);

        ExportContext context = new ExportContext(resourceManager, loadTranslations(resourceManager));
        // Modules are indexed by their path key, which is what an outcome's moduleKey is matched
        // against below; improvements are indexed by their declared key instead, as
        // loadImprovementEntries builds them.
        Map<String, JsonElement> modules = loadDirectoryEntries(context.resourceManager, "modules");
        Map<String, Map.Entry<String, JsonElement>> improvements = loadImprovementEntries(context.resourceManager);
        Map<String, JsonElement> schematics = loadDirectoryEntries(context.resourceManager, "schematics");
        ExportSummary summary = new ExportSummary(GROUPED_ROOT);

        // Sorting the keys gives a stable file order and stable summary counts between runs,
        // independent of the map's iteration order.
        List<String> schematicKeys = new ArrayList<>(schematics.keySet());
        schematicKeys.sort(String::compareTo);
        for (String schematicKey : schematicKeys) {
            JsonElement schematicJson = schematics.get(schematicKey);
            // A schematic whose JSON is not an object has no outcomes to classify and is skipped
            // without being counted.
            if (schematicJson == null || !schematicJson.isJsonObject()) {
                continue;
            }

            GroupedOutcome groupedOutcome = classifySchematicOutcome(schematicJson.getAsJsonObject());
            // Schematics whose outcomes name neither a module key nor any improvement get no file
            // at all.
            if (!groupedOutcome.hasExportableTarget()) {
                continue;
            }
            // A schematic naming at least one module goes to the module folder even when it also
            // names improvements; only improvement-only schematics go to the improvement folder.
            // For example, outcomes with moduleKey "a" and improvements {"b": 1} land in module.
            String folder = groupedOutcome.hasModule() ? "module" : "improvement";
            Path output = GROUPED_ROOT.resolve(folder)
                    .resolve(TetraDataUtil.normalizeKey(schematicKey) + ".js");
            Files.createDirectories(output.getParent());

            List<String> lines = new ArrayList<>();
            // Only one queue wrapper is written per file; appendExportBody strips the wrapper from
            // each converted script below so their builder chains sit side by side inside it.
            lines.add("hp_TetraDataEvents.queue(event => {");

            if (groupedOutcome.hasModule()) {
                for (String moduleKey : groupedOutcome.moduleKeys()) {
                    JsonElement moduleJson = modules.get(moduleKey);
                    // A referenced module with no loaded data is skipped silently, so the file may
                    // hold only improvements and the schematic body.
                    if (moduleJson == null || moduleJson.isJsonNull()) {
                        continue;
                    }
                    // toModuleKjs receives the path key, the same key the module builder is given
                    // in the per-resource export.
                    appendExportBody(lines, toModuleKjs(context, moduleKey, moduleJson));
                }
            }

            for (String improvementKey : groupedOutcome.improvementKeys()) {
                Map.Entry<String, JsonElement> improvement = improvements.get(improvementKey);
                // Lookup is by improvement key, while the entry's own key is the path key;
                // toImprovementKjs writes the path key as .path(...) and reads the improvement key
                // from the data again.
                if (improvement == null || improvement.getValue().isJsonNull()) {
                    continue;
                }
                appendExportBody(lines, toImprovementKjs(context, improvement.getKey(), improvement.getValue()));
            }

            // The schematic body is appended last, after the definitions its outcomes refer to.
            appendExportBody(lines, toSchematicKjs(context, schematicKey, schematicJson));
            lines.add("})");
            // The summary is recorded only after the write returns; a failed write throws before
            // it is counted.
            Files.writeString(output, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
            summary.record(folder);
        }
        return summary;
    }

    /**
     * Lists .json resources under the directory, keeps those whose m_135827_ value is "tetra" and
     * whose path starts with the directory plus a slash, and writes each to ROOT/<m_135827_
     * value>/<directory>/<normalized key>.js. The slash check keeps out paths that merely share a
     * prefix, such as "modules_extra/x.json" when exporting "modules".
     */
    private static void exportDirectory(ExportContext context, String directory, ExportSummary summary) throws IOException {
        String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
        Map<ResourceLocation, Resource> resources = context.resourceManager.m_214159_(
                normalizedDirectory,
                location -> location.m_135815_().endsWith(".json")
        );

        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceLocation resourceId : resources.keySet()) {
            if (!"tetra".equals(resourceId.m_135827_())
                    || !resourceId.m_135815_().startsWith(normalizedDirectory + "/")) {
                continue;
            }
            ids.add(resourceId);
        }
        // Sorting by the full id string fixes the order in which files are converted and written
        // from run to run.
        ids.sort(Comparator.comparing(ResourceLocation::toString));

        for (ResourceLocation resourceId : ids) {
            JsonElement json = TetraDataUtil.readJson(context.resourceManager, resourceId);
            // Resources that read as null or JSON null produce no file and no count.
            if (json == null || json.isJsonNull()) {
                continue;
            }
            // The key comes from extractKeyFromPath on the directory and path; converters use it
            // for builder ids and translation key lookups, and normalizeKey turns it into the file
            // name.
            String key = TetraDataUtil.extractKeyFromPath(normalizedDirectory, resourceId.m_135815_());
            Path output = ROOT.resolve(resourceId.m_135827_())
                    .resolve(normalizedDirectory)
                    .resolve(TetraDataUtil.normalizeKey(key) + ".js");

            Files.createDirectories(output.getParent());
            Files.writeString(output, toKjs(context, directory, key, json), StandardCharsets.UTF_8);
            // Counted under the directory name as given in EXPORT_DIRECTORIES, not its normalized
            // form.
            summary.record(directory);
        }
    }

    /**
     * Dispatches on the normalized directory name, so the names in EXPORT_DIRECTORIES need not
     * match the case labels exactly; any other directory takes the default branch, a generic data
     * call carrying the whole JSON.
     */
    private static String toKjs(ExportContext context, String directory, String key, JsonElement json) {
        return switch (TetraDataUtil.normalizeDirectory(directory)) {
            case "materials" -> toMaterialKjs(context, key, json);
            case "modules" -> toModuleKjs(context, key, json);
            case "improvements" -> toImprovementKjs(context, key, json);
            case "schematics" -> toSchematicKjs(context, key, json);
            default -> toRawDataKjs(directory, key, json);
        };
    }

    /**
     * Builds an event.material chain: replace flag and translations first, then one dedicated call
     * per known field, and finally a merge call with every field no call consumed. Each emit step
     * removes its field from the working copy, so order only matters for fields touched by more
     * than one step, such as "key" and "category" here.
     */
    private static String toMaterialKjs(ExportContext context, String key, JsonElement json) {
        // A deep copy keeps the loaded JSON intact while the emit helpers strip fields from it. A
        // non-object input becomes an empty object, yielding a bare builder with translations
        // only.
        JsonObject data = json != null && json.isJsonObject() ? json.getAsJsonObject().deepCopy() : new JsonObject();
        List<String> lines = new ArrayList<>();
        lines.add("hp_TetraDataEvents.queue(event => {");
        lines.add("    " + materialBuilderStart(key));
        emitBooleanCall(lines, data, "replace", "replace", 8, false);
        emitTranslationCalls(lines, "name", context.translationsFor(TetraDataUtil.materialNameKey(key)), 8);
        emitTranslationCalls(lines, "prefix", context.translationsFor(TetraDataUtil.materialPrefixKey(key)), 8);

        String category = TetraDataUtil.isMaterialKey(key) ? TetraDataUtil.materialCategory(key) : null;
        // The "key" field is written back only when it differs from the suffix materialKeySuffix
        // infers from the builder key, so the merge call carries it only when needed. For example,
        // if the inferred suffix is "iron" and data says "iron", nothing is kept; if data says
        // "steel", {"key":"steel"} reaches the merge call. A non-string "key" is left in data by
        // removeString.
        String dataKey = removeString(data, "key");
        String inferredDataKey = TetraDataUtil.materialKeySuffix(key);
        if (dataKey != null && !dataKey.equals(inferredDataKey)) {
            data.addProperty("key", dataKey);
        }
        // A category equal to the one materialCategory derives from the key is dropped, so no
        // .category call is written for it; a differing one is left for the next step. For keys
        // isMaterialKey rejects, category stays null and any category field is left for the next
        // step as well.
        if (category != null && category.equals(readString(data, "category"))) {
            data.remove("category");
        }

        emitStringCall(lines, data, "category", "category", 8);
        // Integrity, stats and tool calls are each written only when all their parts are present
        // and well-typed; otherwise their fields stay in data and end up in the merge call.
        emitMaterialHiddenCall(lines, data, 8);
        emitNumberCall(lines, data, "durability", "durability", 8);
        emitMaterialIntegrityCall(lines, data, 8);
        emitMaterialStatsCall(lines, data, 8);
        emitIntegerCall(lines, data, "magicCapacity", "magicCapacity", 8);
        emitMaterialToolCall(lines, data, 8);
        emitJsonCall(lines, data, "effects", "effects", 8);
        emitJsonCall(lines, data, "attributes", "attributes", 8);
        emitJsonCall(lines, data, "aspects", "aspects", 8);
        emitJsonCall(lines, data, "improvements", "improvements", 8);
        emitMaterialIngredientCall(lines, data, 8);
        emitJsonCall(lines, data, "requiredTools", "requires", 8);
        emitJsonCall(lines, data, "tags", "tags", 8);
        emitMaterialTintsCall(lines, data, 8);
        emitJsonCall(lines, data, "textures", "textures", 8);
        emitJsonCall(lines, data, "textureOverrides", "textureOverrides", 8);
        emitBooleanCall(lines, data, "tintOverrides", "tintOverrides", 8, false);
        emitNumberCall(lines, data, "experienceCost", "experienceCost", 8);
        emitJsonCall(lines, data, "features", "features", 8);
        // Must stay last: it serialises whatever is left in data after all other steps, so an emit
        // step moved after it would write its field twice, once in the merge and once as a call.
        emitMergeCall(lines, data, 8, null);
        lines.add("})");
        return String.join("\n", lines) + "\n";
    }

    /**
     * Same shape as the material converter, with module translations keyed by the module key and
     * variants expanded into nested addVariant blocks before the final merge.
     */
    private static String toModuleKjs(ExportContext context, String key, JsonElement json) {
        JsonObject data = json != null && json.isJsonObject() ? json.getAsJsonObject().deepCopy() : new JsonObject();
        List<String> lines = new ArrayList<>();
        lines.add("hp_TetraDataEvents.queue(event => {");
        lines.add("    event.module(" + toJsString(key) + ")");
        emitBooleanCall(lines, data, "replace", "replace", 8, false);
        emitTranslationCalls(lines, "name", context.translationsFor(TetraDataUtil.moduleNameKey(key)), 8);
        emitTranslationCalls(lines, "materialName", context.translationsFor(TetraDataUtil.moduleMaterialNameKey(key)), 8);
        emitTranslationCalls(lines, "itemName", context.translationsFor(TetraDataUtil.moduleItemNameKey(key)), 8);
        emitTranslationCalls(lines, "description", context.translationsFor(TetraDataUtil.moduleDescriptionKey(key)), 8);
        emitTranslationCalls(lines, "prefix", context.translationsFor(TetraDataUtil.modulePrefixKey(key)), 8);

        emitJsonCall(lines, data, "slots", "slots", 8);
        emitJsonCall(lines, data, "slotSuffixes", "slotSuffixes", 8);
        emitStringCall(lines, data, "type", "type", 8);
        emitJsonCall(lines, data, "improvements", "improvements", 8);
        emitStringCall(lines, data, "renderLayer", "renderLayer", 8);
        emitStringCall(lines, data, "namePriority", "namePriority", 8);
        emitStringCall(lines, data, "prefixPriority", "prefixPriority", 8);
        emitStringCall(lines, data, "tweakKey", "tweakKey", 8);
        emitModuleVariantCalls(lines, data, context, 8);
        emitMergeCall(lines, data, 8, null);
        lines.add("})");
        return String.join("\n", lines) + "\n";
    }

    /**
     * Both fields are removed first so they can be compared before choosing a form. Equal booleans
     * give .hidden(v), different ones .hidden(hidden, hiddenOutcomes), so true and false give
     * .hidden(true, false). A boolean hidden with a missing or non-boolean hiddenOutcomes gives
     * .hidden(v) and keeps hiddenOutcomes for merge; a non-boolean hidden puts both fields back.
     */
    private static void emitMaterialHiddenCall(List<String> lines, JsonObject data, int indent) {
        JsonElement hidden = data.remove("hidden");
        JsonElement hiddenOutcomes = data.remove("hiddenOutcomes");
        if (hidden != null && hidden.isJsonPrimitive() && hidden.getAsJsonPrimitive().isBoolean()) {
            boolean hiddenValue = hidden.getAsBoolean();
            if (hiddenOutcomes != null && hiddenOutcomes.isJsonPrimitive() && hiddenOutcomes.getAsJsonPrimitive().isBoolean()) {
                boolean hiddenOutcomesValue = hiddenOutcomes.getAsBoolean();
                if (hiddenValue == hiddenOutcomesValue) {
                    lines.add(spaces(indent) + ".hidden(" + hiddenValue + ")");
                } else {
                    lines.add(spaces(indent) + ".hidden(" + hiddenValue + ", " + hiddenOutcomesValue + ")");
                }
                return;
            }
            if (hiddenOutcomes != null) {
                data.add("hiddenOutcomes", hiddenOutcomes);
            }
            lines.add(spaces(indent) + ".hidden(" + hiddenValue + ")");
            return;
        }
        if (hidden != null) {
            data.add("hidden", hidden);
        }
        if (hiddenOutcomes != null) {
            data.add("hiddenOutcomes", hiddenOutcomes);
        }
    }

    /**
     * Emits .integrity(gain, cost) only when both are numbers, so gain 2.0 and cost 1 give
     * .integrity(2, 1); if either is missing or not a number, whichever fields exist go back into
     * data for merge.
     */
    private static void emitMaterialIntegrityCall(List<String> lines, JsonObject data, int indent) {
        JsonElement gain = data.remove("integrityGain");
        JsonElement cost = data.remove("integrityCost");
        if (gain != null && cost != null && gain.isJsonPrimitive() && gain.getAsJsonPrimitive().isNumber() &&
                cost.isJsonPrimitive() && cost.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + ".integrity(" + numberLiteral(gain.getAsNumber()) + ", " + numberLiteral(cost.getAsNumber()) + ")");
            return;
        }
        if (gain != null) {
            data.add("integrityGain", gain);
        }
        if (cost != null) {
            data.add("integrityCost", cost);
        }
    }

    /**
     * Needs all three of primary, secondary and tertiary as numbers for a single .stats call; if
     * any one fails, every present value is restored so the merge call keeps the full set.
     */
    private static void emitMaterialStatsCall(List<String> lines, JsonObject data, int indent) {
        JsonElement primary = data.remove("primary");
        JsonElement secondary = data.remove("secondary");
        JsonElement tertiary = data.remove("tertiary");
        if (primary != null && secondary != null && tertiary != null &&
                primary.isJsonPrimitive() && primary.getAsJsonPrimitive().isNumber() &&
                secondary.isJsonPrimitive() && secondary.getAsJsonPrimitive().isNumber() &&
                tertiary.isJsonPrimitive() && tertiary.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + ".stats("
                    + numberLiteral(primary.getAsNumber()) + ", "
                    + numberLiteral(secondary.getAsNumber()) + ", "
                    + numberLiteral(tertiary.getAsNumber()) + ")");
            return;
        }
        if (primary != null) {
            data.add("primary", primary);
        }
        if (secondary != null) {
            data.add("secondary", secondary);
        }
        if (tertiary != null) {
            data.add("tertiary", tertiary);
        }
    }

    /**
     * The tool level is passed as raw JSON and may be any type, while efficiency must be a number;
     * .tool is written only when both exist, otherwise both are restored.
     */
    private static void emitMaterialToolCall(List<String> lines, JsonObject data, int indent) {
        JsonElement level = data.remove("toolLevel");
        JsonElement efficiency = data.remove("toolEfficiency");
        if (level != null && efficiency != null &&
                efficiency.isJsonPrimitive() && efficiency.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + ".tool(" + inlineJson(level) + ", " + numberLiteral(efficiency.getAsNumber()) + ")");
            return;
        }
        if (level != null) {
            data.add("toolLevel", level);
        }
        if (efficiency != null) {
            data.add("toolEfficiency", efficiency);
        }
    }

    /**
     * The material field is removed up front and a JSON null is dropped. The empty receiver makes
     * emitIngredientCall chain onto the builder, since receiver("") yields ".".
     */
    private static void emitMaterialIngredientCall(List<String> lines, JsonObject data, int indent) {
        JsonElement material = data.remove("material");
        if (material == null || material.isJsonNull()) {
            return;
        }
        emitIngredientCall(lines, material, indent, "");
    }

    /**
     * Collapses tint colours: equal glyph and texture give .tint(x), different ones .tint(glyph,
     * texture), and a single one .glyphTint or .textureTint. Other keys in the tints object
     * survive and are restored under "tints" for the merge call; a tints value that is not an
     * object is removed by removeObject and not restored.
     */
    private static void emitMaterialTintsCall(List<String> lines, JsonObject data, int indent) {
        JsonObject tints = removeObject(data, "tints");
        if (tints == null) {
            return;
        }
        String glyph = readString(tints, "glyph");
        String texture = readString(tints, "texture");
        if (glyph != null && texture != null) {
            if (glyph.equals(texture)) {
                lines.add(spaces(indent) + ".tint(" + toJsString(glyph) + ")");
            } else {
                lines.add(spaces(indent) + ".tint(" + toJsString(glyph) + ", " + toJsString(texture) + ")");
            }
        } else if (glyph != null) {
            lines.add(spaces(indent) + ".glyphTint(" + toJsString(glyph) + ")");
        } else if (texture != null) {
            lines.add(spaces(indent) + ".textureTint(" + toJsString(texture) + ")");
        }
        tints.remove("glyph");
        tints.remove("texture");
        if (!tints.entrySet().isEmpty()) {
            data.add("tints", tints);
        }
    }

    /**
     * Each object variant becomes an addVariant block whose inner chain starts from the variant
     * parameter, four and eight spaces deeper than the caller. Non-object entries are passed
     * through as .variantData(json). With key "a", the block opens with .key("a") followed by that
     * key's name, item name, description and prefix translations.
     */
    private static void emitModuleVariantCalls(List<String> lines, JsonObject data, ExportContext context, int indent) {
        JsonArray variants = removeArray(data, "variants");
        if (variants == null) {
            return;
        }
        for (JsonElement element : variants) {
            if (!element.isJsonObject()) {
                lines.add(spaces(indent) + ".variantData(" + inlineJson(element) + ")");
                continue;
            }
            // Copied because the variant's fields are removed as they are emitted, and in the
            // grouped export the same parsed module can be converted again for another schematic.
            JsonObject variant = element.getAsJsonObject().deepCopy();
            String variantKey = readString(variant, "key");
            lines.add(spaces(indent) + ".addVariant(variant => {");
            lines.add(spaces(indent + 4) + "variant");
            if (variantKey != null) {
                lines.add(spaces(indent + 8) + ".key(" + toJsString(variantKey) + ")");
                emitTranslationCalls(lines, "name", context.translationsFor(TetraDataUtil.variantNameKey(variantKey)), indent + 8);
                emitTranslationCalls(lines, "itemName", context.translationsFor(TetraDataUtil.variantItemNameKey(variantKey)), indent + 8);
                emitTranslationCalls(lines, "description", context.translationsFor(TetraDataUtil.variantDescriptionKey(variantKey)), indent + 8);
                emitTranslationCalls(lines, "prefix", context.translationsFor(TetraDataUtil.variantPrefixKey(variantKey)), indent + 8);
                // The key is removed only when it was a string; otherwise it stays and is carried
                // by the variant's own merge call.
                variant.remove("key");
            }
            emitJsonCall(lines, variant, "materials", "materials", indent + 8);
            emitStringCall(lines, variant, "category", "category", indent + 8);
            emitNumberCall(lines, variant, "durability", "durability", indent + 8);
            emitNumberCall(lines, variant, "durabilityMultiplier", "durabilityMultiplier", indent + 8);
            emitNumberCall(lines, variant, "integrity", "integrity", indent + 8);
            emitNumberCall(lines, variant, "magicCapacity", "magicCapacity", indent + 8);
            emitJsonCall(lines, variant, "attributes", "attributes", indent + 8);
            emitJsonCall(lines, variant, "tools", "tools", indent + 8);
            emitJsonCall(lines, variant, "effects", "effects", indent + 8);
            emitJsonCall(lines, variant, "aspects", "aspects", indent + 8);
            emitJsonCall(lines, variant, "tags", "tags", indent + 8);
            emitStringCall(lines, variant, "rarity", "rarity", indent + 8);
            emitJsonCall(lines, variant, "glyph", "glyph", indent + 8);
            emitStringCall(lines, variant, "prefixPriority", "prefixPriority", indent + 8);
            emitJsonCall(lines, variant, "models", "models", indent + 8);
            // The JSON field "extract" is written through the extractData method.
            emitJsonCall(lines, variant, "extract", "extractData", indent + 8);
            emitMergeCall(lines, variant, indent + 8, null);
            lines.add(spaces(indent) + "})");
        }
    }

    private static String toRawDataKjs(String directory, String key, JsonElement json) {
        StringBuilder builder = new StringBuilder();
        builder.append("hp_TetraDataEvents.queue(event => {\n");
        builder.append("    event.data(")
                .append(toJsString(directory))
                .append(", ")
                .append(toJsString(key))
                .append(",\n");
        builder.append(indentJson(PRETTY_GSON.toJson(json), "        "));
        builder.append("\n    )\n");
        builder.append("})\n");
        return builder.toString();
    }

    /**
     * Converts an improvement file, expected to be an array of level entries; a non-array input is
     * treated as an empty array and yields a builder with only path and improvement key. Entry 0
     * supplies the top-level fields. The improvement key is entry 0's "key" when it is a non-blank
     * string, else the path key, and it drives the name and description lookups.
     */
    private static String toImprovementKjs(ExportContext context, String key, JsonElement json) {
        JsonArray array = json != null && json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        JsonObject base = array.size() > 0 && array.get(0).isJsonObject() ? array.get(0).getAsJsonObject().deepCopy() : new JsonObject();
        String improvementKey = readString(base, "key");
        if (improvementKey == null || improvementKey.isBlank()) {
            improvementKey = key;
        }
        // With several entries each gets an .atLevel block and no top-level .level is written;
        // with one entry its level goes on the main chain and no atLevel block appears.
        boolean useAtLevelOnly = array.size() > 1;

        List<String> lines = new ArrayList<>();
        lines.add("hp_TetraDataEvents.queue(event => {");
        lines.add("    event.improvement()");
        lines.add("        .path(" + toJsString(key) + ")");
        lines.add("        .improvementKey(" + toJsString(improvementKey) + ")");
        emitTranslationCalls(lines, "name", context.translationsFor(TetraDataUtil.improvementNameKey(improvementKey)), 8);
        emitTranslationCalls(lines, "description", context.translationsFor(TetraDataUtil.improvementDescriptionKey(improvementKey)), 8);
        emitBooleanCall(lines, base, "replace", "replace", 8, false);
        emitStringCall(lines, base, "group", "group", 8);
        emitNumberCall(lines, base, "durability", "durability", 8);
        emitNumberCall(lines, base, "durabilityMultiplier", "durabilityMultiplier", 8);
        emitNumberCall(lines, base, "integrity", "integrity", 8);
        emitNumberCall(lines, base, "magicCapacity", "magicCapacity", 8);
        emitJsonCall(lines, base, "attributes", "attributes", 8);
        emitJsonCall(lines, base, "tools", "tools", 8);
        emitJsonCall(lines, base, "effects", "effects", 8);
        emitJsonCall(lines, base, "aspects", "aspects", 8);
        emitJsonCall(lines, base, "tags", "tags", 8);
        emitStringCall(lines, base, "rarity", "rarity", 8);
        emitStringCall(lines, base, "prefixPriority", "prefixPriority", 8);
        emitJsonCall(lines, base, "materials", "materials", 8);
        emitJsonCall(lines, base, "models", "models", 8);
        emitJsonCall(lines, base, "extract", "extractData", 8);
        // "key" has already been written through improvementKey, so it is removed here to keep it
        // out of the final merge.
        base.remove("key");
        if (!useAtLevelOnly) {
            emitNumberCall(lines, base, "level", "level", 8);
        } else {
            base.remove("level");
        }
        // Multi-entry files start at index 0 so every entry, including the first, gets its own
        // atLevel block; a single-entry file starts at 1, past its last index.
        int levelStartIndex = useAtLevelOnly ? 0 : 1;
        if (array.size() > levelStartIndex) {
            for (int index = levelStartIndex; index < array.size(); index++) {
                JsonObject level = array.get(index).isJsonObject() ? array.get(index).getAsJsonObject().deepCopy() : null;
                if (level == null) {
                    continue;
                }
                // An explicit "level" wins; otherwise multi-entry files number levels from one, so
                // three entries without levels become atLevel(1), atLevel(2) and atLevel(3).
                int levelValue = level.has("level") ? level.get("level").getAsInt() : (useAtLevelOnly ? index + 1 : index);
                level.remove("level");
                // A level's "key" is written only when it is a non-blank string; a blank string is
                // removed and discarded, and a non-string stays for the level's merge call.
                String levelKey = removeString(level, "key");
                lines.add("        .atLevel(" + levelValue + ", level => {");
                lines.add("            level");
                if (levelKey != null && !levelKey.isBlank()) {
                    lines.add("                .key(" + toJsString(levelKey) + ")");
                }
                emitStringCall(lines, level, "group", "group", 16);
                emitNumberCall(lines, level, "durability", "durability", 16);
                emitNumberCall(lines, level, "durabilityMultiplier", "durabilityMultiplier", 16);
                emitNumberCall(lines, level, "integrity", "integrity", 16);
                emitNumberCall(lines, level, "magicCapacity", "magicCapacity", 16);
                emitJsonCall(lines, level, "attributes", "attributes", 16);
                emitJsonCall(lines, level, "tools", "tools", 16);
                emitJsonCall(lines, level, "effects", "effects", 16);
                emitJsonCall(lines, level, "aspects", "aspects", 16);
                emitJsonCall(lines, level, "tags", "tags", 16);
                emitStringCall(lines, level, "rarity", "rarity", 16);
                emitStringCall(lines, level, "prefixPriority", "prefixPriority", 16);
                emitJsonCall(lines, level, "materials", "materials", 16);
                emitJsonCall(lines, level, "models", "models", 16);
                emitJsonCall(lines, level, "extract", "extractData", 16);
                // Each level merges only its own leftover fields, at the level's sixteen-space
                // indentation.
                emitMergeCall(lines, level, 16, null);
                lines.add("        })");
            }
        }

        // The base merge comes after every atLevel block, so entry 0's leftovers sit at the end of
        // the main chain.
        emitMergeCall(lines, base, 8, null);
        lines.add("})");
        return String.join("\n", lines) + "\n";
    }

    /**
     * Schematic converter: name, description and per-slot translations come first, then the field
     * calls, the requirement tree and the outcome blocks, with the merge call last.
     */
    private static String toSchematicKjs(ExportContext context, String key, JsonElement json) {
        JsonObject data = json != null && json.isJsonObject() ? json.getAsJsonObject().deepCopy() : new JsonObject();
        List<String> lines = new ArrayList<>();
        lines.add("hp_TetraDataEvents.queue(event => {");
        lines.add("    event.schematic(" + toJsString(key) + ")");
        emitBooleanCall(lines, data, "replace", "replace", 8, false);
        emitTranslationCalls(lines, "name", context.translationsFor(TetraDataUtil.schematicNameKey(key)), 8);
        emitTranslationCalls(lines, "description", context.translationsFor(TetraDataUtil.schematicDescriptionKey(key)), 8);
        // Reads materialSlotCount without removing it, so emitIntegerCall still writes it further
        // down.
        emitSchematicSlotTranslations(lines, key, data, context, 8);

        emitStringCall(lines, data, "localizationKey", "localizationKey", 8);
        emitJsonCall(lines, data, "slots", "slots", 8);
        emitJsonCall(lines, data, "keySuffixes", "keySuffixes", 8);
        emitIntegerCall(lines, data, "materialSlotCount", "materialSlotCount", 8);
        emitBooleanCall(lines, data, "repair", "repair", 8, false);
        emitBooleanCall(lines, data, "hone", "hone", 8, false);
        emitRequirementCall(lines, data, "requirement", 8);
        emitIntegerCall(lines, data, "materialRevealSlot", "materialRevealSlot", 8);
        emitStringCall(lines, data, "displayType", "displayType", 8);
        emitStringCall(lines, data, "rarity", "rarity", 8);
        emitJsonCall(lines, data, "glyph", "glyph", 8);
        emitJsonCall(lines, data, "translation", "translation", 8);
        emitStringCall(lines, data, "preview", "preview", 8);
        emitJsonCall(lines, data, "applicableMaterials", "applicableMaterials", 8);
        // Outcomes go after the other fields; each object becomes an addOutcome block and each
        // non-object a raw .outcomeData(json) call.
        emitOutcomeCalls(lines, data, 8);
        emitMergeCall(lines, data, 8, null);
        lines.add("})");
        return String.join("\n", lines) + "\n";
    }

    private static void emitOutcomeCalls(List<String> lines, JsonObject data, int indent) {
        JsonArray outcomes = removeArray(data, "outcomes");
        if (outcomes == null) {
            return;
        }
        for (JsonElement element : outcomes) {
            if (!element.isJsonObject()) {
                lines.add(spaces(indent) + ".outcomeData(" + inlineJson(element) + ")");
                continue;
            }
            JsonObject outcome = element.getAsJsonObject().deepCopy();
            lines.add(spaces(indent) + ".addOutcome(outcome => {");
            emitOutcomeBody(lines, outcome, indent + 4);
            lines.add(spaces(indent) + "})");
        }
    }

    /**
     * Writes statements on the outcome variable rather than a chain, so each line starts with
     * "outcome." and stands alone. Fields are consumed in a fixed order, and whatever remains,
     * such as unrecognised keys or legacy pairs that could not be expressed, goes into the final
     * outcome.merge call.
     */
    private static void emitOutcomeBody(List<String> lines, JsonObject outcome, int indent) {
        JsonArray materials = removeArray(outcome, "materials");
        if (materials != null) {
            lines.add(spaces(indent) + "outcome.materials(" + inlineJson(materials) + ")");
        }
        // "materials" (an array) and "material" (a single ingredient) are separate fields; the
        // singular one is turned into the most specific ingredient call emitIngredientCall can
        // find.
        JsonElement material = outcome.remove("material");
        if (material != null && !material.isJsonNull()) {
            emitOutcomeMaterial(lines, material, indent);
        }

        emitIntegerCall(lines, outcome, "materialSlot", "materialSlot", indent, "outcome");
        emitNumberCall(lines, outcome, "experienceCost", "experienceCost", indent, "outcome");
        emitNumberCall(lines, outcome, "countFactor", "countFactor", indent, "outcome");
        emitNumberCall(lines, outcome, "countOffset", "countOffset", indent, "outcome");
        emitNumberCall(lines, outcome, "toolFactor", "toolFactor", indent, "outcome");
        emitNumberCall(lines, outcome, "toolOffset", "toolOffset", indent, "outcome");
        emitJsonCall(lines, outcome, "requiredTools", "requiredTools", indent, "outcome");
        emitLegacyRequiredToolCalls(lines, outcome, indent);

        String moduleKey = removeString(outcome, "moduleKey");
        String moduleVariant = removeString(outcome, "moduleVariant");
        // A key and variant present together become one .module(key, variant) call; either one
        // alone gets its own setter.
        if (moduleKey != null && moduleVariant != null) {
            lines.add(spaces(indent) + "outcome.module(" + toJsString(moduleKey) + ", " + toJsString(moduleVariant) + ")");
        } else {
            if (moduleKey != null) {
                lines.add(spaces(indent) + "outcome.moduleKey(" + toJsString(moduleKey) + ")");
            }
            if (moduleVariant != null) {
                lines.add(spaces(indent) + "outcome.moduleVariant(" + toJsString(moduleVariant) + ")");
            }
        }
        // The improvements value is emitted only when it is an object; any other type is removed
        // by removeObject and not restored.
        JsonObject improvements = removeObject(outcome, "improvements");
        if (improvements != null) {
            lines.add(spaces(indent) + "outcome.improvements(" + inlineJson(improvements) + ")");
        }
        emitLegacyImprovementCalls(lines, outcome, indent);

        emitBooleanCall(lines, outcome, "hidden", "hidden", indent, "outcome", false);
        emitMergeCall(lines, outcome, indent, "outcome");
    }

    private static void emitOutcomeMaterial(List<String> lines, JsonElement material, int indent) {
        emitIngredientCall(lines, material, indent, "outcome");
    }

    /**
     * Picks the shortest call for an ingredient object, trying in order: a single "#tag" string or
     * single nested tag or item object, a single plain item string without nbt as item(id) or
     * item(id, count), a bare tag as itemTag(tag), a tag with count or nbt as ingredient("#tag",
     * ...), and finally ingredient(json) with the whole object. Non-object materials are written
     * raw as ingredient(json).
     */
    private static void emitIngredientCall(List<String> lines, JsonElement material, int indent, String receiver) {
        if (!material.isJsonObject()) {
            lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + inlineJson(material) + ")");
            return;
        }

        JsonObject materialObject = material.getAsJsonObject().deepCopy();
        JsonArray items = materialObject.has("items") && materialObject.get("items").isJsonArray()
                ? materialObject.getAsJsonArray("items")
                : null;
        JsonElement tag = materialObject.get("tag");
        JsonElement count = materialObject.get("count");
        JsonElement nbt = materialObject.get("nbt");

        // A lone entry decides the shortcut: {"items":["#a:b"],"count":2} becomes
        // ingredient("#a:b", 2), and {"items":[{"tag":"a:b"}]} becomes ingredient("#a:b"). A
        // nested object's own count and nbt override the outer ones.
        if (items != null && items.size() == 1) {
            JsonElement onlyItem = items.get(0);
            if (onlyItem.isJsonPrimitive() && onlyItem.getAsJsonPrimitive().isString()) {
                String item = onlyItem.getAsString();
                if (item.startsWith("#")) {
                    emitIngredientStringWithOptions(lines, receiver, indent, item, count, nbt);
                    return;
                }
            } else if (onlyItem.isJsonObject()) {
                JsonObject nested = onlyItem.getAsJsonObject();
                JsonElement nestedTag = nested.get("tag");
                JsonElement nestedItem = nested.get("item");
                JsonElement nestedCount = nested.has("count") ? nested.get("count") : count;
                JsonElement nestedNbt = nested.has("nbt") ? nested.get("nbt") : nbt;
                if (nestedTag != null && nestedTag.isJsonPrimitive() && nestedTag.getAsJsonPrimitive().isString()) {
                    emitIngredientStringWithOptions(lines, receiver, indent, "#" + nestedTag.getAsString(), nestedCount, nestedNbt);
                    return;
                }
                if (nestedItem != null && nestedItem.isJsonPrimitive() && nestedItem.getAsJsonPrimitive().isString()) {
                    emitIngredientStringWithOptions(lines, receiver, indent, nestedItem.getAsString(), nestedCount, nestedNbt);
                    return;
                }
            }
        }
        // Reached for a single plain item string, or when the nested-object branch found neither
        // tag nor item. Without nbt, {"items":["a:b"],"count":3} becomes item("a:b", 3), and
        // without a numeric count just item("a:b").
        if (items != null && items.size() == 1
                && items.get(0).isJsonPrimitive()
                && items.get(0).getAsJsonPrimitive().isString()
                && (nbt == null || nbt.isJsonNull())) {
            String item = items.get(0).getAsString();
            if (count != null && count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber()) {
                lines.add(spaces(indent) + receiver(receiver) + "item(" + toJsString(item) + ", " + count.getAsInt() + ")");
            } else {
                lines.add(spaces(indent) + receiver(receiver) + "item(" + toJsString(item) + ")");
            }
            return;
        }
        // A tag with neither count nor nbt becomes itemTag(tag), so {"tag":"a:b"} gives
        // itemTag("a:b").
        if (tag != null && tag.isJsonPrimitive() && (count == null || count.isJsonNull()) && (nbt == null || nbt.isJsonNull())) {
            lines.add(spaces(indent) + receiver(receiver) + "itemTag(" + toJsString(tag.getAsString()) + ")");
            return;
        }
        // With a count or nbt, a string tag is prefixed with "#", as in the items shortcut above,
        // and passed to the options helper.
        if (tag != null && tag.isJsonPrimitive() && tag.getAsJsonPrimitive().isString()) {
            emitIngredientStringWithOptions(lines, receiver, indent, "#" + tag.getAsString(), count, nbt);
            return;
        }
        // Anything else, including lists of several items, goes through as the copied object
        // unchanged.
        lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + inlineJson(materialObject) + ")");
    }

    /**
     * Builds ingredient(value[, extra]): a numeric count alone becomes a plain integer second
     * argument, as in ingredient("#a:b", 2); nbt, or a count that is not a number, is wrapped in
     * an options object such as {"count": ..., "nbt": ...}. With neither, only the value is
     * passed.
     */
    private static void emitIngredientStringWithOptions(List<String> lines, String receiver, int indent, String value,
                                                       JsonElement count, JsonElement nbt) {
        if (count != null && !count.isJsonNull()) {
            if (nbt != null && !nbt.isJsonNull()) {
                JsonObject options = new JsonObject();
                options.add("count", count.deepCopy());
                options.add("nbt", nbt.deepCopy());
                lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + toJsString(value) + ", " + inlineJson(options) + ")");
                return;
            }
            if (count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber()) {
                lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + toJsString(value) + ", " + count.getAsInt() + ")");
            } else {
                JsonObject options = new JsonObject();
                options.add("count", count.deepCopy());
                lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + toJsString(value) + ", " + inlineJson(options) + ")");
            }
            return;
        }
        if (nbt != null && !nbt.isJsonNull()) {
            JsonObject options = new JsonObject();
            options.add("nbt", nbt.deepCopy());
            lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + toJsString(value) + ", " + inlineJson(options) + ")");
            return;
        }
        lines.add(spaces(indent) + receiver(receiver) + "ingredient(" + toJsString(value) + ")");
    }

    /**
     * Handles the older requiredTool and requiredToolLevel pair as outcome.requiredTool(key,
     * level), with the level passed as raw JSON. If either is missing or JSON null, the non-null
     * one is put back for merge; a key that is not a string restores both.
     */
    private static void emitLegacyRequiredToolCalls(List<String> lines, JsonObject outcome, int indent) {
        JsonElement key = outcome.remove("requiredTool");
        JsonElement value = outcome.remove("requiredToolLevel");
        if (key == null || key.isJsonNull() || value == null || value.isJsonNull()) {
            if (key != null && !key.isJsonNull()) {
                outcome.add("requiredTool", key);
            }
            if (value != null && !value.isJsonNull()) {
                outcome.add("requiredToolLevel", value);
            }
            return;
        }
        if (key.isJsonPrimitive() && key.getAsJsonPrimitive().isString()) {
            lines.add(spaces(indent) + "outcome.requiredTool(" + toJsString(key.getAsString()) + ", " + inlineJson(value) + ")");
        } else {
            outcome.add("requiredTool", key);
            outcome.add("requiredToolLevel", value);
        }
    }

    /**
     * Same pattern for improvement and improvementLevel, but the level must also be a number,
     * giving outcome.improvement("a", 2); any other combination of present values is restored for
     * merge.
     */
    private static void emitLegacyImprovementCalls(List<String> lines, JsonObject outcome, int indent) {
        JsonElement key = outcome.remove("improvement");
        JsonElement level = outcome.remove("improvementLevel");
        if (key == null || key.isJsonNull() || level == null || level.isJsonNull()) {
            if (key != null && !key.isJsonNull()) {
                outcome.add("improvement", key);
            }
            if (level != null && !level.isJsonNull()) {
                outcome.add("improvementLevel", level);
            }
            return;
        }
        if (key.isJsonPrimitive() && key.getAsJsonPrimitive().isString()
                && level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + "outcome.improvement(" + toJsString(key.getAsString()) + ", " + level.getAsInt() + ")");
        } else {
            outcome.add("improvement", key);
            outcome.add("improvementLevel", level);
        }
    }

    /**
     * A missing or empty requirement object writes nothing; a non-object value under the key is
     * removed and not written.
     */
    private static void emitRequirementCall(List<String> lines, JsonObject data, String key, int indent) {
        JsonObject requirement = removeObject(data, key);
        if (requirement == null || requirement.entrySet().isEmpty()) {
            return;
        }
        lines.add(spaces(indent) + ".requirement(requirement => {");
        emitRequirementBody(lines, requirement, indent + 4, "requirement");
        lines.add(spaces(indent) + "})");
    }

    /**
     * Translates one requirement object into calls on variableName, recursing for the children of
     * and/or and the nested requirement of not. A missing or unrecognised type writes the whole
     * object through .data(json).
     */
    private static void emitRequirementBody(List<String> lines, JsonObject requirement, int indent, String variableName) {
        String type = readString(requirement, "type");
        if (type == null) {
            lines.add(spaces(indent) + variableName + ".data(" + inlineJson(requirement) + ")");
            return;
        }

        switch (type) {
            case "tetra:and" -> {
                lines.add(spaces(indent) + variableName + ".and()");
                emitChildRequirements(lines, requirement, indent, variableName);
            }
            case "tetra:or" -> {
                lines.add(spaces(indent) + variableName + ".or()");
                emitChildRequirements(lines, requirement, indent, variableName);
            }
            case "tetra:not" -> {
                lines.add(spaces(indent) + variableName + ".not()");
                JsonObject nested = removeObject(requirement, "requirement");
                if (nested != null) {
                    lines.add(spaces(indent) + variableName + ".requirement(nested => {");
                    emitRequirementBody(lines, nested, indent + 4, "nested");
                    lines.add(spaces(indent) + "})");
                }
            }
            case "tetra:never" -> lines.add(spaces(indent) + variableName + ".never()");
            case "tetra:slot" -> lines.add(spaces(indent) + variableName + ".slot(" + toJsString(readString(requirement, "slot")) + ")");
            case "tetra:module" -> {
                String module = readString(requirement, "module");
                String variant = readString(requirement, "variant");
                // With a variant but no module, no module call is written.
                if (module != null && variant != null) {
                    lines.add(spaces(indent) + variableName + ".module(" + toJsString(module) + ", " + toJsString(variant) + ")");
                } else if (module != null) {
                    lines.add(spaces(indent) + variableName + ".module(" + toJsString(module) + ")");
                }
                if (requirement.has("material")) {
                    lines.add(spaces(indent) + variableName + ".material(" + inlineJson(requirement.get("material")) + ")");
                }
            }
            case "tetra:accepts_improvement" -> {
                String improvement = readString(requirement, "improvement");
                JsonElement level = requirement.get("level");
                // A numeric level becomes the second argument; any other non-null level is written
                // by a separate .level call with its raw JSON.
                if (level != null && level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()) {
                    lines.add(spaces(indent) + variableName + ".acceptsImprovement(" + toJsString(improvement) + ", " + level.getAsInt() + ")");
                } else {
                    lines.add(spaces(indent) + variableName + ".acceptsImprovement(" + toJsString(improvement) + ")");
                    if (level != null && !level.isJsonNull()) {
                        lines.add(spaces(indent) + variableName + ".level(" + inlineJson(level) + ")");
                    }
                }
            }
            case "tetra:improvement" -> {
                String improvement = readString(requirement, "improvement");
                JsonElement level = requirement.get("level");
                if (level == null || level.isJsonNull()) {
                    lines.add(spaces(indent) + variableName + ".hasImprovement(" + toJsString(improvement) + ")");
                } else {
                    lines.add(spaces(indent) + variableName + ".hasImprovement(" + toJsString(improvement) + ", " + inlineJson(level) + ")");
                }
            }
            case "tetra:aspect" -> {
                String aspect = readString(requirement, "aspect");
                JsonElement level = requirement.get("level");
                if (level == null || level.isJsonNull()) {
                    lines.add(spaces(indent) + variableName + ".aspect(" + toJsString(aspect) + ")");
                } else {
                    lines.add(spaces(indent) + variableName + ".aspect(" + toJsString(aspect) + ", " + inlineJson(level) + ")");
                }
            }
            case "tetra:feature_flag" -> {
                String feature = readString(requirement, "feature");
                lines.add(spaces(indent) + variableName + ".featureFlag(" + toJsString(feature) + ")");
                String flag = readString(requirement, "flag");
                // The flag is written only when it is a string that differs from the feature.
                if (flag != null && !flag.equals(feature)) {
                    lines.add(spaces(indent) + variableName + ".flag(" + toJsString(flag) + ")");
                }
            }
            case "tetra:perk" -> {
                String perk = readString(requirement, "perk");
                JsonElement level = requirement.get("level");
                if (level == null || level.isJsonNull()) {
                    lines.add(spaces(indent) + variableName + ".perk(" + toJsString(perk) + ")");
                } else {
                    lines.add(spaces(indent) + variableName + ".perk(" + toJsString(perk) + ", " + inlineJson(level) + ")");
                }
            }
            case "tetra:locked" -> lines.add(spaces(indent) + variableName + ".locked(" + toJsString(readString(requirement, "key")) + ")");
            default -> lines.add(spaces(indent) + variableName + ".data(" + inlineJson(requirement) + ")");
        }
    }

    /**
     * Children come from the "requirements" array, and each opens an addRequirement block whose
     * parameter is named child. Non-object children still get a block holding child.data(raw);
     * empty objects are skipped entirely.
     */
    private static void emitChildRequirements(List<String> lines, JsonObject requirement, int indent, String variableName) {
        JsonArray children = removeArray(requirement, "requirements");
        if (children == null) {
            return;
        }
        for (JsonElement childElement : children) {
            if (!childElement.isJsonObject()) {
                lines.add(spaces(indent) + variableName + ".addRequirement(child => {");
                lines.add(spaces(indent + 4) + "child.data(" + inlineJson(childElement) + ")");
                lines.add(spaces(indent) + "})");
                continue;
            }
            if (childElement.getAsJsonObject().entrySet().isEmpty()) {
                continue;
            }
            lines.add(spaces(indent) + variableName + ".addRequirement(child => {");
            // Copied because emitRequirementBody removes nested arrays and objects from what it is
            // given.
            emitRequirementBody(lines, childElement.getAsJsonObject().deepCopy(), indent + 4, "child");
            lines.add(spaces(indent) + "})");
        }
    }

    /**
     * Tries slot numbers from 1 up to the larger of materialSlotCount and 8, writing only those
     * with a translation. For a count of 3, slots 1 to 8 are checked; for 12, slots 1 to 12. A
     * count that is not a primitive counts as 0, so slots 1 to 8 are checked.
     */
    private static void emitSchematicSlotTranslations(List<String> lines, String key, JsonObject data, ExportContext context, int indent) {
        int slotCount = data.has("materialSlotCount") && data.get("materialSlotCount").isJsonPrimitive()
                ? data.get("materialSlotCount").getAsInt()
                : 0;
        for (int slotNumber = 1; slotNumber <= Math.max(slotCount, 8); slotNumber++) {
            Map<String, String> values = context.translationsFor(TetraDataUtil.schematicSlotKey(key, slotNumber));
            if (values.isEmpty()) {
                continue;
            }
            emitIndexedTranslationCalls(lines, "slot", slotNumber, values, indent);
        }
    }

    private static void emitTranslationCalls(List<String> lines, String method, Map<String, String> values, int indent) {
        emitTranslationCalls(lines, method, values, indent, null);
    }

    /**
     * The zh_cn text is written first as the one-argument default form; every other language
     * follows as method(lang, text) in the map's order. For {zh_cn: "A", en_us: "B"} and method
     * name the output is .name("A") then .name("en_us", "B"). An empty map writes nothing.
     */
    private static void emitTranslationCalls(List<String> lines, String method, Map<String, String> values, int indent, String receiver) {
        if (values.isEmpty()) {
            return;
        }
        String defaultValue = values.get("zh_cn");
        if (defaultValue != null) {
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + toJsString(defaultValue) + ")");
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if ("zh_cn".equals(entry.getKey())) {
                continue;
            }
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + toJsString(entry.getKey()) + ", " + toJsString(entry.getValue()) + ")");
        }
    }

    /**
     * Like emitTranslationCalls but with the slot index: zh_cn gives .slot(2, "A") and another
     * language gives .slot("en_us", 2, "B"), with the index between language and text.
     */
    private static void emitIndexedTranslationCalls(List<String> lines, String method, int index, Map<String, String> values, int indent) {
        String defaultValue = values.get("zh_cn");
        if (defaultValue != null) {
            lines.add(spaces(indent) + "." + method + "(" + index + ", " + toJsString(defaultValue) + ")");
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if ("zh_cn".equals(entry.getKey())) {
                continue;
            }
            lines.add(spaces(indent) + "." + method + "(" + toJsString(entry.getKey()) + ", " + index + ", " + toJsString(entry.getValue()) + ")");
        }
    }

    private static void emitStringCall(List<String> lines, JsonObject data, String key, String method, int indent) {
        emitStringCall(lines, data, key, method, indent, null);
    }

    /**
     * Writes the call only for a string value; removeString puts any other type back so the merge
     * call keeps it.
     */
    private static void emitStringCall(List<String> lines, JsonObject data, String key, String method, int indent, String receiver) {
        String value = removeString(data, key);
        if (value != null) {
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + toJsString(value) + ")");
        }
    }

    private static void emitIntegerCall(List<String> lines, JsonObject data, String key, String method, int indent) {
        emitIntegerCall(lines, data, key, method, indent, null);
    }

    /**
     * Numbers are written through getAsInt, so the argument is an integer literal, unlike
     * emitNumberCall which keeps the decimal text. Non-numbers are put back into data.
     */
    private static void emitIntegerCall(List<String> lines, JsonObject data, String key, String method, int indent, String receiver) {
        JsonElement value = data.remove(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + value.getAsInt() + ")");
        } else if (value != null) {
            data.add(key, value);
        }
    }

    private static void emitNumberCall(List<String> lines, JsonObject data, String key, String method, int indent) {
        emitNumberCall(lines, data, key, method, indent, null);
    }

    /**
     * Uses numberLiteral, so a value written as 2.0 prints as 2 and 0.5 stays 0.5.
     */
    private static void emitNumberCall(List<String> lines, JsonObject data, String key, String method, int indent, String receiver) {
        JsonElement value = data.remove(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + numberLiteral(value.getAsNumber()) + ")");
        } else if (value != null) {
            data.add(key, value);
        }
    }

    private static void emitBooleanCall(List<String> lines, JsonObject data, String key, String method, int indent, boolean omitTrueShortcut) {
        emitBooleanCall(lines, data, key, method, indent, null, omitTrueShortcut);
    }

    /**
     * When omitTrueShortcut is set, true becomes method() with no argument; otherwise the boolean
     * is written explicitly. Non-boolean values are put back into data.
     */
    private static void emitBooleanCall(List<String> lines, JsonObject data, String key, String method, int indent, String receiver, boolean omitTrueShortcut) {
        JsonElement value = data.remove(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            boolean bool = value.getAsBoolean();
            if (bool && omitTrueShortcut) {
                lines.add(spaces(indent) + receiver(receiver) + method + "()");
            } else {
                lines.add(spaces(indent) + receiver(receiver) + method + "(" + bool + ")");
            }
        } else if (value != null) {
            data.add(key, value);
        }
    }

    private static void emitJsonCall(List<String> lines, JsonObject data, String key, String method, int indent) {
        emitJsonCall(lines, data, key, method, indent, null);
    }

    /**
     * Any non-null value is written as pretty JSON; a JSON null is removed and not restored.
     */
    private static void emitJsonCall(List<String> lines, JsonObject data, String key, String method, int indent, String receiver) {
        JsonElement value = data.remove(key);
        if (value != null && !value.isJsonNull()) {
            lines.add(spaces(indent) + receiver(receiver) + method + "(" + inlineJson(value) + ")");
        }
    }

    /**
     * Nothing is written when no fields are left; otherwise the remaining object becomes the
     * single argument.
     */
    private static void emitMergeCall(List<String> lines, JsonObject data, int indent, String receiver) {
        if (data == null || data.entrySet().isEmpty()) {
            return;
        }
        lines.add(spaces(indent) + receiver(receiver) + "merge(" + inlineJson(data) + ")");
    }

    /**
     * A null receiver gives "." so the call chains onto the builder; a name such as "outcome"
     * gives "outcome." for a standalone statement. An empty string also gives ".".
     */
    private static String receiver(String receiver) {
        return receiver == null ? "." : receiver + ".";
    }

    /**
     * Copies the inner lines of a converted script, dropping the first and last lines, which are
     * the queue wrapper, and any blank lines. Line endings are normalised and the script trimmed
     * first so the trailing newline does not leave an empty last line. A script of fewer than
     * three lines has no body and adds nothing.
     */
    private static void appendExportBody(List<String> lines, String script) {
        if (script == null || script.isBlank()) {
            return;
        }
        String normalized = script.replace("\r\n", "\n").trim();
        String[] split = normalized.split("\n");
        if (split.length < 3) {
            return;
        }
        for (int i = 1; i < split.length - 1; i++) {
            String line = split[i];
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
    }

    /**
     * Returns the JSON of each tetra-namespace resource under the directory keyed by its extracted
     * key, in sorted id order; here the namespace check sits in the listing predicate, unlike
     * exportDirectory. A later resource with the same key replaces the value but keeps the first
     * entry's position in the LinkedHashMap.
     */
    private static Map<String, JsonElement> loadDirectoryEntries(ResourceManager resourceManager, String directory) {
        String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
                normalizedDirectory,
                location -> "tetra".equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
        );

        Map<String, JsonElement> result = new LinkedHashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        ids.sort(Comparator.comparing(ResourceLocation::toString));

        for (ResourceLocation resourceId : ids) {
            if (!resourceId.m_135815_().startsWith(normalizedDirectory + "/")) {
                continue;
            }
            JsonElement json = TetraDataUtil.readJson(resourceManager, resourceId);
            if (json == null || json.isJsonNull()) {
                continue;
            }
            result.put(TetraDataUtil.extractKeyFromPath(normalizedDirectory, resourceId.m_135815_()), json);
        }

        return result;
    }

    /**
     * Re-keys improvements by the "key" of their first entry, falling back to the path key,
     * because schematic outcomes refer to improvement keys and not file paths. Each value keeps
     * the path key with the data. A later file with the same key replaces an earlier one.
     */
    private static Map<String, Map.Entry<String, JsonElement>> loadImprovementEntries(ResourceManager resourceManager) {
        Map<String, JsonElement> entriesByPath = loadDirectoryEntries(resourceManager, "improvements");
        Map<String, Map.Entry<String, JsonElement>> result = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : entriesByPath.entrySet()) {
            String pathKey = entry.getKey();
            JsonElement json = entry.getValue();
            if (json == null || json.isJsonNull()) {
                continue;
            }

            // Array files are keyed by entry 0's key; an empty array, or one whose first element
            // is not an object, falls through and is keyed by its path key in the else branch
            // below.
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                if (array.size() > 0 && array.get(0).isJsonObject()) {
                    String improvementKey = readString(array.get(0).getAsJsonObject(), "key");
                    result.put(improvementKey == null || improvementKey.isBlank() ? pathKey : improvementKey, Map.entry(pathKey, json));
                    continue;
                }
            }

            if (json.isJsonObject()) {
                String improvementKey = readString(json.getAsJsonObject(), "key");
                result.put(improvementKey == null || improvementKey.isBlank() ? pathKey : improvementKey, Map.entry(pathKey, json));
            } else {
                result.put(pathKey, Map.entry(pathKey, json));
            }
        }

        return result;
    }

    /**
     * Collects distinct module keys and improvement keys from the outcomes in first-seen order.
     * Non-object outcomes are ignored, blank module keys are skipped, and improvement keys are the
     * field names of each outcome's improvements object. A schematic without an outcomes array, or
     * with an empty one, yields empty lists, so hasExportableTarget is false.
     */
    private static GroupedOutcome classifySchematicOutcome(JsonObject schematic) {
        JsonArray outcomes = schematic.has("outcomes") && schematic.get("outcomes").isJsonArray()
                ? schematic.getAsJsonArray("outcomes")
                : null;
        if (outcomes == null || outcomes.isEmpty()) {
            return new GroupedOutcome(List.of(), List.of());
        }

        List<String> moduleKeys = new ArrayList<>();
        List<String> improvementKeys = new ArrayList<>();
        for (JsonElement outcomeElement : outcomes) {
            if (!outcomeElement.isJsonObject()) {
                continue;
            }
            JsonObject outcome = outcomeElement.getAsJsonObject();
            String moduleKey = readString(outcome, "moduleKey");
            if (moduleKey != null && !moduleKey.isBlank() && !moduleKeys.contains(moduleKey)) {
                moduleKeys.add(moduleKey);
            }

            JsonObject improvements = outcome.has("improvements") && outcome.get("improvements").isJsonObject()
                    ? outcome.getAsJsonObject("improvements")
                    : null;
            if (improvements == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : improvements.entrySet()) {
                if (!improvementKeys.contains(entry.getKey())) {
                    improvementKeys.add(entry.getKey());
                }
            }
        }
        return new GroupedOutcome(moduleKeys, improvementKeys);
    }

    /**
     * The key is removed whatever its type; only an object is returned, and a value of another
     * type is not put back, unlike removeString.
     */
    private static JsonObject removeObject(JsonObject data, String key) {
        JsonElement value = data.remove(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Same contract as removeObject, for arrays.
     */
    private static JsonArray removeArray(JsonObject data, String key) {
        JsonElement value = data.remove(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Removes and returns a string value; any other type is re-added so later merge calls still
     * see it, though it then sits at the end of the object's field order.
     */
    private static String removeString(JsonObject data, String key) {
        JsonElement value = data.remove(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        if (value != null) {
            data.add(key, value);
        }
        return null;
    }

    /**
     * Reads without removing, for values that are inspected but still needed by a later step or
     * the merge call.
     */
    private static String readString(JsonObject data, String key) {
        JsonElement value = data.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        return null;
    }

    /**
     * The material builder id uses the normalized key, while module and schematic builders get the
     * key as is.
     */
    private static String materialBuilderStart(String key) {
        return "event.material(" + toJsString(TetraDataUtil.normalizeKey(key)) + ")";
    }

    /**
     * Pretty-prints, shifts every continuation line twelve spaces, then trims, so a nested object
     * starts right after the opening parenthesis. For {"a":1} the result is "{", then the field
     * line and the closing "}" each shifted twelve spaces. The twelve is fixed and does not follow
     * the indentation of the call.
     */
    private static String inlineJson(JsonElement json) {
        return PRETTY_GSON.toJson(json)
                .replace("\r\n", "\n")
                .replace("\n", "\n" + spaces(12))
                .trim();
    }

    private static String indentJson(String json, String indent) {
        String normalized = json.replace("\r\n", "\n");
        String[] lines = normalized.split("\n", -1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(indent).append(lines[i]);
        }
        return builder.toString();
    }

    /**
     * Negative counts give an empty string instead of throwing.
     */
    private static String spaces(int count) {
        return " ".repeat(Math.max(0, count));
    }

    /**
     * Strips a trailing ".0" from the number's text, so a value read as 3.0 prints as 3; any other
     * text, such as 2.50 or 1e3, is left unchanged.
     */
    private static String numberLiteral(Number number) {
        String literal = String.valueOf(number);
        if (literal.endsWith(".0")) {
            return literal.substring(0, literal.length() - 2);
        }
        return literal;
    }

    /**
     * Backslashes are escaped first so the ones added for quotes and line breaks are not doubled
     * again; a"b becomes "a\"b". A null value gives an empty JS string literal.
     */
    private static String toJsString(String value) {
        if (value == null) {
            return "\"\"";
        }
        return '"' + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n") + '"';
    }

    /**
     * Builds language code to key to text from tetra-namespace lang files, read in sorted id
     * order. The language code is the path between "lang/" and ".json", so lang/en_us.json gives
     * "en_us". Only string values are kept; a file that cannot be read or parsed is logged with
     * its id and skipped.
     */
    private static Map<String, Map<String, String>> loadTranslations(ResourceManager resourceManager) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
                "lang",
                location -> "tetra".equals(location.m_135827_())
                        && location.m_135815_().endsWith(".json")
        );

        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation resourceId : ids) {
            String language = resourceId.m_135815_().substring("lang/".length(), resourceId.m_135815_().length() - ".json".length());
            // A resource the manager no longer returns is skipped.
            Optional<Resource> optional = resourceManager.m_213713_(resourceId);
            if (optional.isEmpty()) {
                continue;
            }
            try (Reader reader = optional.get().m_215508_()) {
                JsonObject json = PRETTY_GSON.fromJson(reader, JsonObject.class);
                if (json == null) {
                    continue;
                }
                Map<String, String> values = result.computeIfAbsent(language, ignored -> new LinkedHashMap<>());
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                        values.put(entry.getKey(), value.getAsString());
                    }
                }
            } catch (Exception exception) {
                TetraDataKubejs.LOGGER.warn("读取语言文件失败 {}", resourceId, exception);
            }
        }
        return result;
    }

    /**
     * Deletes a directory tree children first: reverse-sorted paths put each entry before its
     * parent, so root/a/b.js goes before root/a and root/a before root. IOExceptions inside the
     * lambda are wrapped to leave forEach and unwrapped here so callers see the original
     * IOException. A missing directory is a no-op.
     */
    static void clearDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (var paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException exception) {
                    throw new RuntimeException(exception);
                }
            });
        } catch (RuntimeException exception) {
            if (exception.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw exception;
        }
    }

    /**
     * Result of one export run: the root written to and the number of files written per directory
     * or folder name, in the order each name was first recorded, plus their total. counts()
     * returns the internal map itself.
     */
    public static final class ExportSummary {
        private final Path root;
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private int total;

        private ExportSummary(Path root) {
            this.root = root;
        }

        private void record(String directory) {
            counts.merge(directory, 1, Integer::sum);
            total++;
        }

        public Path root() {
            return root;
        }

        public int total() {
            return total;
        }

        public Map<String, Integer> counts() {
            return counts;
        }
    }

    /**
     * Per-run state shared by every converter: the resource manager and the file translations,
     * loaded once per export.
     */
    private record ExportContext(ResourceManager resourceManager, Map<String, Map<String, String>> translations) {
        /**
         * Collects the non-blank translations of a key across all loaded languages, then on the
         * client dist lets TetraClientTranslationHelper add languages the lang files lacked;
         * putIfAbsent keeps the file value when both exist. On a dedicated server the DistExecutor
         * call returns null and only file translations are used.
         */
        private Map<String, String> translationsFor(String fullKey) {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> entry : translations.entrySet()) {
                String value = entry.getValue().get(fullKey);
                if (value != null && !value.isBlank()) {
                    result.put(entry.getKey(), value);
                }
            }
            Map<String, String> clientTranslations = DistExecutor.unsafeCallWhenOn(
                    Dist.CLIENT,
                    () -> () -> TetraClientTranslationHelper.exportTranslation(fullKey)
            );
            if (clientTranslations != null) {
                clientTranslations.forEach(result::putIfAbsent);
            }
            return result;
        }
    }

    /**
     * Module and improvement keys named by a schematic's outcomes; null lists are treated as
     * empty.
     */
    private record GroupedOutcome(List<String> moduleKeys, List<String> improvementKeys) {
        private boolean hasModule() {
            return moduleKeys != null && !moduleKeys.isEmpty();
        }

        /**
         * True when the schematic names any module or any improvement, which decides whether the
         * grouped export writes a file for it.
         */
        private boolean hasExportableTarget() {
            return hasModule() || (improvementKeys != null && !improvementKeys.isEmpty());
        }
    }
}
