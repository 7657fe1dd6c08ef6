/*
 * Checks Tetra data JSON for four supported directories against structural rules and logs every
 * problem it finds instead of throwing. validateScriptedEntry gates one scripted entry and reports
 * whether it passed. inspectDataStore walks a loaded map, logging structural problems and then
 * trying Gson deserialization of each value into the given class. Both go through
 * validateStructure, which dispatches by directory and collects Problem records whose location
 * reads like "$.outcomes[0].material.tag". Log lines carry a data file path rebuilt from the id
 * and the "sources" strings found inside the JSON.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TetraDataLoadDiagnostics {
    /**
     * Directory names are matched after TetraDataUtil.normalizeDirectory. Any other directory
     * skips all checks.
     */
    private static final Set<String> SUPPORTED_DIRECTORIES = Set.of(
            "schematics",
            "modules",
            "materials",
            "improvements"
    );

    private TetraDataLoadDiagnostics() {
    }

    /**
     * Returns true for a null entry, null or JSON-null data, an unsupported directory, or a value
     * with no problems. Returns false only after logging at least one problem.
     */
    public static boolean validateScriptedEntry(ScriptedTetraEntry entry, JsonElement json) {
        if (entry == null || json == null || json.isJsonNull()) {
            return true;
        }

        String directory = TetraDataUtil.normalizeDirectory(entry.getDirectory());
        if (!SUPPORTED_DIRECTORIES.contains(directory)) {
            return true;
        }

        List<Problem> problems = validateStructure(directory, json);
        if (problems.isEmpty()) {
            return true;
        }

        logProblems("跳过无效的 Tetra KubeJS 数据", directory, entry.getResourceId(),
                "tetra_data_kubejs 虚拟数据包", problems, null);
        return false;
    }

    /**
     * Null arguments or an unsupported directory make this a no-op. For each map entry, structural
     * problems are logged but do not stop the deserialization attempt, so one file can produce
     * both kinds of log line.
     */
    public static void inspectDataStore(String directory, Map<ResourceLocation, JsonElement> data,
                                        Gson gson, Class<?> dataClass) {
        if (directory == null || data == null || gson == null || dataClass == null) {
            return;
        }

        String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
        if (!SUPPORTED_DIRECTORIES.contains(normalizedDirectory)) {
            return;
        }

        for (Map.Entry<ResourceLocation, JsonElement> entry : data.entrySet()) {
            JsonElement json = entry.getValue();
            List<Problem> problems = validateStructure(normalizedDirectory, json);
            if (!problems.isEmpty()) {
                logProblems("发现可能导致 Tetra reload 失败的数据", normalizedDirectory,
                        entry.getKey(), sourcesOf(json), problems, null);
            }
            inspectDeserialization(normalizedDirectory, entry.getKey(), json, gson, dataClass);
        }
    }

    /**
     * The parsed object is discarded; only whether fromJson throws matters. If the whole value
     * fails, dataClass is an array type and the JSON is an array, each element is retried against
     * the component type. The log then points at failing indices such as "$[2]".
     */
    private static void inspectDeserialization(String directory, ResourceLocation id, JsonElement json,
                                               Gson gson, Class<?> dataClass) {
        try {
            gson.fromJson(json, dataClass);
        } catch (Throwable throwable) {
            logProblems("Tetra 数据反序列化失败", directory, id, sourcesOf(json),
                    List.of(new Problem("$", describe(throwable))), null);
            if (!dataClass.isArray() || json == null || !json.isJsonArray()) {
                return;
            }

            Class<?> componentClass = dataClass.getComponentType();
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement element = array.get(i);
                try {
                    gson.fromJson(element, componentClass);
                } catch (Throwable elementThrowable) {
                    logProblems("Tetra 数据数组元素反序列化失败", directory, id, sourcesOf(element),
                            List.of(new Problem("$[" + i + "]", describe(elementThrowable))), null);
                }
            }
        }
    }

    private static List<Problem> validateStructure(String directory, JsonElement json) {
        List<Problem> problems = new ArrayList<>();
        validateByDirectory(directory, json, "$", problems);
        return problems;
    }

    /**
     * Arrays are walked element by element with the index appended to the path, so a top-level
     * array of schematics reports locations like "$[1].outcomes[0]". Values that are neither
     * arrays nor objects are ignored without a problem.
     */
    private static void validateByDirectory(String directory, JsonElement json, String path, List<Problem> problems) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                validateByDirectory(directory, array.get(i), path + "[" + i + "]", problems);
            }
            return;
        }

        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            return;
        }

        switch (directory) {
            case "schematics" -> validateSchematic(object, path, problems);
            case "modules" -> validateModule(object, path, problems);
            case "materials" -> validateMaterial(object, path, problems);
            case "improvements" -> validateImprovement(object, path, problems);
            default -> {
            }
        }
    }

    private static void validateSchematic(JsonObject object, String path, List<Problem> problems) {
        JsonElement requirement = object.get("requirement");
        if (requirement != null && !requirement.isJsonNull()) {
            validateRequirement(requirement, path + ".requirement", problems);
        }

        JsonArray outcomes = TetraDataUtil.jsonArray(object, "outcomes");
        if (outcomes != null) {
            for (int i = 0; i < outcomes.size(); i++) {
                validateOutcome(outcomes.get(i), path + ".outcomes[" + i + "]", problems);
            }
        }
    }

    /**
     * Once type is a string, tetra:and and tetra:or check each entry of "requirements"
     * recursively, and tetra:not checks its single "requirement". A missing requirements array is
     * not reported, and other type values get no further checks.
     */
    private static void validateRequirement(JsonElement json, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            problems.add(new Problem(path, "requirement 必须是对象"));
            return;
        }

        JsonElement type = object.get("type");
        if (type == null || type.isJsonNull()) {
            problems.add(new Problem(path, "requirement 缺少 type 字段"));
            return;
        }
        if (!type.isJsonPrimitive() || !type.getAsJsonPrimitive().isString()) {
            problems.add(new Problem(path + ".type", "requirement 的 type 必须是字符串"));
            return;
        }

        String typeValue = type.getAsString();
        if ("tetra:and".equals(typeValue) || "tetra:or".equals(typeValue)) {
            JsonArray children = TetraDataUtil.jsonArray(object, "requirements");
            if (children == null) {
                return;
            }
            for (int i = 0; i < children.size(); i++) {
                validateRequirement(children.get(i), path + ".requirements[" + i + "]", problems);
            }
        } else if ("tetra:not".equals(typeValue) && object.has("requirement")) {
            validateRequirement(object.get("requirement"), path + ".requirement", problems);
        }
    }

    private static void validateOutcome(JsonElement json, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            return;
        }

        JsonElement material = object.get("material");
        if (material != null && !material.isJsonNull()) {
            validateOutcomeMaterial(material, path + ".material", problems);
        }
        validateResourceLocationArray(object.get("materials"), path + ".materials", problems);
    }

    /**
     * Reports only when slotSuffixes is non-empty and shorter than slots, for example 2 suffixes
     * for 3 slots. An empty or missing suffix array is allowed.
     */
    private static void validateModule(JsonObject object, String path, List<Problem> problems) {
        JsonArray slots = TetraDataUtil.jsonArray(object, "slots");
        JsonArray slotSuffixes = TetraDataUtil.jsonArray(object, "slotSuffixes");
        if (slotSuffixes != null
                && slotSuffixes.size() > 0
                && slots != null
                && slotSuffixes.size() < slots.size()) {
            problems.add(new Problem(path + ".slotSuffixes", "slotSuffixes 数量不能少于 slots 数量"));
        }

        JsonArray variants = TetraDataUtil.jsonArray(object, "variants");
        if (variants == null) {
            return;
        }
        // Non-object variants are skipped. A key that is missing, JSON null, not a string or blank
        // is reported, and each variant's materials is checked as an ID array.
        for (int i = 0; i < variants.size(); i++) {
            JsonObject variant = TetraDataUtil.jsonObject(variants.get(i));
            if (variant == null) {
                continue;
            }
            JsonElement key = variant.get("key");
            if (key == null
                    || key.isJsonNull()
                    || !key.isJsonPrimitive()
                    || !key.getAsJsonPrimitive().isString()
                    || key.getAsString().isBlank()) {
                problems.add(new Problem(path + ".variants[" + i + "]", "module variant 缺少 key 字段"));
            }
            validateResourceLocationArray(variant.get("materials"), path + ".variants[" + i + "].materials", problems);
        }
    }

    private static void validateMaterial(JsonObject object, String path, List<Problem> problems) {
        JsonElement material = object.get("material");
        if (material != null && !material.isJsonNull()) {
            validateOutcomeMaterial(material, path + ".material", problems);
        }
    }

    private static void validateImprovement(JsonObject object, String path, List<Problem> problems) {
        JsonElement key = object.get("key");
        // Same key rule as for module variants: missing, JSON null, non-string and blank keys all
        // count as missing.
        if (key == null
                || key.isJsonNull()
                || !key.isJsonPrimitive()
                || !key.getAsJsonPrimitive().isString()
                || key.getAsString().isBlank()) {
            problems.add(new Problem(path, "improvement 缺少 key 字段"));
        }
        validateResourceLocationArray(object.get("materials"), path + ".materials", problems);
    }

    /**
     * Shared by schematic outcomes and material files. The value must be an object; "items" is
     * optional and checked as an ID array, and "tag" is optional and checked as a single ID
     * string.
     */
    private static void validateOutcomeMaterial(JsonElement json, String path, List<Problem> problems) {
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            problems.add(new Problem(path, "material 必须是对象"));
            return;
        }

        JsonElement items = object.get("items");
        if (items != null && !items.isJsonNull()) {
            validateResourceLocationArray(items, path + ".items", problems);
        }

        JsonElement tag = object.get("tag");
        if (tag != null && !tag.isJsonNull()) {
            validateResourceLocationString(tag, path + ".tag", problems);
        }
    }

    /**
     * An absent or JSON-null field is accepted. Anything else must be an array in which each
     * element passes the ID string check.
     */
    private static void validateResourceLocationArray(JsonElement json, String path, List<Problem> problems) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (!json.isJsonArray()) {
            problems.add(new Problem(path, "这里必须是字符串数组"));
            return;
        }

        JsonArray array = json.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            validateResourceLocationString(array.get(i), path + "[" + i + "]", problems);
        }
    }

    /**
     * A null element here is an error, unlike an absent optional field, which callers screen out
     * beforehand. A leading "#" is stripped before parsing, so "#minecraft:logs" is checked as
     * "minecraft:logs", while the message keeps the original text. A null result from
     * ResourceLocation.m_135820_ is recorded as invalid.
     */
    private static void validateResourceLocationString(JsonElement json, String path, List<Problem> problems) {
        if (json == null || json.isJsonNull()) {
            problems.add(new Problem(path, "这里必须是资源 ID 字符串"));
            return;
        }
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            problems.add(new Problem(path, "这里必须是资源 ID 字符串，不能是对象或数组"));
            return;
        }

        String value = json.getAsString();
        String candidate = value.startsWith("#") ? value.substring(1) : value;
        if (ResourceLocation.m_135820_(candidate) == null) {
            problems.add(new Problem(path, "资源 ID 不合法: " + value));
        }
    }

    /**
     * Writes one error line per problem. When a throwable is given, it goes as the last logger
     * argument, so it is logged with the message.
     */
    private static void logProblems(String title, String directory, ResourceLocation id, String sources,
                                    List<Problem> problems, Throwable throwable) {
        String dataPath = dataPath(directory, id);
        for (Problem problem : problems) {
            if (throwable == null) {
                TetraDataKubejs.LOGGER.error("[tetra_data_kubejs] {}: {}, 来源: {}, 位置: {}, 原因: {}",
                        title, dataPath, sources, problem.path(), problem.reason());
            } else {
                TetraDataKubejs.LOGGER.error("[tetra_data_kubejs] {}: {}, 来源: {}, 位置: {}, 原因: {}",
                        title, dataPath, sources, problem.path(), problem.reason(), throwable);
            }
        }
    }

    /**
     * If the id's m_135815_ path already starts with the directory and ends in .json, it is used
     * as is: tetra:modules/sword.json gives data/tetra/modules/sword.json. Otherwise the directory
     * and extension are added: tetra:sword in modules gives the same path. A null id falls back to
     * the tetra namespace with "<unknown>".
     */
    private static String dataPath(String directory, ResourceLocation id) {
        if (id == null) {
            return "data/tetra/" + directory + "/<unknown>.json";
        }
        String path = id.m_135815_();
        if (path.startsWith(directory + "/") && path.endsWith(".json")) {
            return "data/" + id.m_135827_() + "/" + path;
        }
        return "data/" + id.m_135827_() + "/" + directory + "/" + path + ".json";
    }

    /**
     * Sources come from string elements of "sources" arrays on objects, gathered recursively
     * through arrays. Duplicates are dropped and first-seen order is kept.
     */
    private static String sourcesOf(JsonElement json) {
        LinkedHashSet<String> sources = new LinkedHashSet<>();
        collectSources(json, sources);
        if (sources.isEmpty()) {
            return "未知数据包";
        }
        return String.join(", ", sources);
    }

    private static void collectSources(JsonElement json, LinkedHashSet<String> sources) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectSources(element, sources));
            return;
        }
        JsonObject object = TetraDataUtil.jsonObject(json);
        if (object == null) {
            return;
        }
        JsonArray sourceArray = TetraDataUtil.jsonArray(object, "sources");
        if (sourceArray == null) {
            return;
        }
        sourceArray.forEach(source -> {
            if (source != null && source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()) {
                sources.add(source.getAsString());
            }
        });
    }

    /**
     * Follows getCause to the innermost cause and reports its class name plus message. When the
     * message is null or blank, only the class name is reported.
     */
    private static String describe(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            return root.getClass().getName();
        }
        return root.getClass().getName() + ": " + message;
    }

    /**
     * path locates the offending value from the root "$", and reason is the message logged for it.
     */
    private record Problem(String path, String reason) {
    }
}
