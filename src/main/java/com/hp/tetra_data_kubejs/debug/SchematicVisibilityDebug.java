/*
 * Diagnoses why Tetra workbench schematics are hidden and logs the results each time a player
 * opens a workbench container while the shared static flag is on. setEnabled and toggle write the
 * flag, and the event handler reads it. After a few guard checks, the item's module slots are
 * collected and every registered upgrade schematic is checked against them. A schematic is first
 * checked for relevance, then for slot applicability, then for its requirements in each slot. When
 * a schematic fails, the reasons come from reading the schematic definition and the requirement
 * tree by reflection and walking it recursively.
 */
package com.hp.tetra_data_kubejs.debug;

import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.tetra.ConfigHandler;
import se.mickelus.tetra.FeatureFlag;
import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.blocks.workbench.WorkbenchContainer;
import se.mickelus.tetra.blocks.workbench.WorkbenchTile;
import se.mickelus.tetra.items.modular.IModularItem;
import se.mickelus.tetra.module.SchematicRegistry;
import se.mickelus.tetra.module.schematic.ConfigSchematic;
import se.mickelus.tetra.module.schematic.CraftingContext;
import se.mickelus.tetra.module.schematic.PreviewVisibility;
import se.mickelus.tetra.module.schematic.SchematicDefinition;
import se.mickelus.tetra.module.schematic.UpgradeSchematic;
import se.mickelus.tetra.module.schematic.requirement.AcceptsImprovementRequirement;
import se.mickelus.tetra.module.schematic.requirement.AndRequirement;
import se.mickelus.tetra.module.schematic.requirement.AspectRequirement;
import se.mickelus.tetra.module.schematic.requirement.CraftingRequirement;
import se.mickelus.tetra.module.schematic.requirement.FeatureFlagRequirement;
import se.mickelus.tetra.module.schematic.requirement.HasImprovementRequirement;
import se.mickelus.tetra.module.schematic.requirement.IntegerPredicate;
import se.mickelus.tetra.module.schematic.requirement.LockedRequirement;
import se.mickelus.tetra.module.schematic.requirement.ModuleRequirement;
import se.mickelus.tetra.module.schematic.requirement.NeverRequirement;
import se.mickelus.tetra.module.schematic.requirement.NotRequirement;
import se.mickelus.tetra.module.schematic.requirement.OrRequirement;
import se.mickelus.tetra.module.schematic.requirement.PerkRequrement;
import se.mickelus.tetra.module.schematic.requirement.SlotRequirement;

/**
 * The class registers on the Forge event bus, so the static onContainerOpen method receives
 * container open events; the private constructor means it is only ever used statically.
 */
@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SchematicVisibilityDebug {

    /**
     * This prefix is passed as the first placeholder argument of every log call here, so all
     * output from this class can be filtered by it.
     */
    private static final String LOG_PREFIX = "[加工台图纸调试]";

    /**
     * The flag is volatile so that a write through setEnabled or toggle on any thread is seen by
     * the next event check without locking; it starts false, so nothing is logged until it is
     * turned on.
     */
    private static volatile boolean enabled = false;

    private SchematicVisibilityDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Returns the value after the flip so a caller can report the new state; false becomes true
     * and true becomes false.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    /**
     * Each guard returns early, so analysis runs only when the flag is on, the container is a
     * WorkbenchContainer, the player is non-null and the workbench and its m_58904_ value are both
     * non-null.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!enabled) {
            return;
        }
        if (!(event.getContainer() instanceof WorkbenchContainer container)) {
            return;
        }
        Player player = event.getEntity();
        if (player == null) {
            return;
        }
        WorkbenchTile workbench = container.getTileEntity();
        // m_58904_ is checked here because that value is passed into every CraftingContext that
        // diagnoseSchematic builds later.
        if (workbench == null || workbench.m_58904_() == null) {
            return;
        }

        // Any Throwable from the diagnosis, including unchecked reflection errors or failures
        // inside requirement tests, is logged with its stack trace and swallowed here, so it never
        // propagates out of the event handler.
        try {
            logWorkbenchState(player, workbench);
        } catch (Throwable throwable) {
            TetraDataKubejs.LOGGER.error("{} 输出 schematic 调试日志时发生异常", LOG_PREFIX, throwable);
        }
    }

    /**
     * Logs a header line, then stops with a message for an empty stack, a non-modular item or an
     * item with no slots; otherwise it diagnoses every schematic and logs the hidden ones plus the
     * totals.
     */
    private static void logWorkbenchState(Player player, WorkbenchTile workbench) {
        ItemStack targetStack = workbench.getTargetItemStack();
        TetraDataKubejs.LOGGER.info("{} 玩家={} 位置={} 物品={}",
                LOG_PREFIX,
                player.m_6302_(),
                workbench.m_58899_(),
                describeStack(targetStack));

        if (targetStack.m_41619_()) {
            TetraDataKubejs.LOGGER.info("{} 未放入目标物品，无法分析 schematic 显示原因", LOG_PREFIX);
            return;
        }

        if (!(targetStack.m_41720_() instanceof IModularItem modularItem)) {
            TetraDataKubejs.LOGGER.info("{} 目标物品不是 Tetra 模块化物品，无法分析 schematic 显示原因", LOG_PREFIX);
            return;
        }

        // Major and minor module keys are merged in that order, with nulls, blanks and duplicates
        // dropped and first-seen order kept; for example, major {"a","b"} and minor {"b",""} give
        // ["a","b"].
        String[] slots = Stream.concat(
                        Arrays.stream(modularItem.getMajorModuleKeys(targetStack)),
                        Arrays.stream(modularItem.getMinorModuleKeys(targetStack)))
                .filter(Objects::nonNull)
                .filter(value -> !value.isBlank())
                .distinct()
                .toArray(String[]::new);

        // The same unlock array is logged here and passed unchanged into every CraftingContext.
        ResourceLocation[] unlocks = workbench.getUnlockedSchematics();
        TetraDataKubejs.LOGGER.info("{} 物品槽位={} 已解锁={}",
                LOG_PREFIX,
                Arrays.toString(slots),
                Arrays.toString(unlocks));

        // With no slots, no schematic could pass the slot applicability check, so the loop would
        // only produce hidden entries.
        if (slots.length == 0) {
            TetraDataKubejs.LOGGER.info("{} 当前物品没有可分析的模块槽位", LOG_PREFIX);
            return;
        }

        // Every registered schematic is diagnosed, not only the relevant ones, so schematics
        // unrelated to this item are also counted and logged as hidden.
        Collection<UpgradeSchematic> schematics = SchematicRegistry.getAllSchematics();
        int visibleCount = 0;
        int hiddenCount = 0;

        for (UpgradeSchematic schematic : schematics) {
            VisibilityResult result = diagnoseSchematic(player, workbench, targetStack, slots, unlocks, schematic);
            // Visible schematics are only counted; only hidden ones get a log line, with their
            // reasons joined by " | ".
            if (result.visible) {
                visibleCount++;
                continue;
            }

            hiddenCount++;
            TetraDataKubejs.LOGGER.info("{} 隐藏 schematic={} 来源={} 原因={}",
                    LOG_PREFIX,
                    schematic.getKey(),
                    Arrays.toString(schematic.getSources()),
                    String.join(" | ", result.reasons));
        }

        // The two totals add up to the number of schematics returned by the registry.
        TetraDataKubejs.LOGGER.info("{} 分析完成，可见={} 不可见={}",
                LOG_PREFIX,
                visibleCount,
                hiddenCount);
    }

    /**
     * The checks run in a fixed order: relevance, then slot applicability, then requirements per
     * slot. The first slot whose requirements match makes the schematic visible, and any reasons
     * gathered from earlier failing slots are discarded.
     */
    private static VisibilityResult diagnoseSchematic(Player player,
                                                      WorkbenchTile workbench,
                                                      ItemStack targetStack,
                                                      String[] slots,
                                                      ResourceLocation[] unlocks,
                                                      UpgradeSchematic schematic) {
        if (!schematic.isRelevant(targetStack)) {
            return VisibilityResult.hidden("与当前目标物品无关");
        }

        List<String> applicableSlots = Arrays.stream(slots)
                .filter(candidate -> schematic.isApplicableForSlot(candidate, targetStack))
                .toList();
        if (applicableSlots.isEmpty()) {
            return VisibilityResult.hidden("不适用于当前物品的任何槽位");
        }

        List<String> reasons = new ArrayList<>();
        for (String slot : applicableSlots) {
            // A fresh context is built for each slot because the slot is part of the context; the
            // other arguments are the same for every slot.
            CraftingContext context = new CraftingContext(
                    workbench.m_58904_(),
                    workbench.m_58899_(),
                    workbench.m_58900_(),
                    player,
                    targetStack,
                    slot,
                    unlocks);
            if (schematic.matchesRequirements(context)) {
                return VisibilityResult.visible();
            }

            // Each failing slot adds one entry, prefixed with the slot key, with its detailed
            // reasons joined by the Chinese enumeration comma.
            reasons.add("槽位 " + slot + ": " + String.join("、", diagnoseRequirementFailure(schematic, context)));
        }

        return VisibilityResult.hidden(reasons);
    }

    /**
     * Only honing and ConfigSchematic definitions are inspected. Other schematic types can reach
     * only the honing check and the fallback, and the fallback means the returned list is never
     * empty.
     */
    private static List<String> diagnoseRequirementFailure(UpgradeSchematic schematic, CraftingContext context) {
        List<String> reasons = new ArrayList<>();

        // A honing schematic is flagged when the moduleProgression config is off or the target
        // item is not honeable.
        if (schematic.isHoning()
                && (!ConfigHandler.moduleProgression.get() || !IModularItem.isHoneable(context.targetStack))) {
            reasons.add("这是 hone 图纸，但当前物品不能进行 hone 或模组进度配置未开启");
        }

        if (schematic instanceof ConfigSchematic configSchematic) {
            // The definition is read by reflection. If the field is missing or has the wrong type,
            // the result is null and all definition checks are skipped.
            SchematicDefinition definition = getFieldValue(
                    ConfigSchematic.class,
                    configSchematic,
                    "definition",
                    SchematicDefinition.class);

            if (definition != null) {
                // A value of -1 or lower means no reveal slot is configured, so the inventory scan
                // runs only for values of 0 or higher.
                if (definition.materialRevealSlot > -1
                        && !hasRevealMaterial(configSchematic, context, definition.materialRevealSlot)) {
                    reasons.add("materialRevealSlot=" + definition.materialRevealSlot + "，玩家背包里没有能揭示该图纸的材料");
                }

                // The tree is walked only when the whole requirement fails, so the reasons
                // describe the failing parts.
                if (definition.requirement != null
                        && !definition.requirement.test(context)) {
                    reasons.addAll(diagnoseRequirement(definition.requirement, context));
                }

                // This is added even when other reasons were already found, because it hides the
                // schematic independently of requirements.
                if (definition.preview == PreviewVisibility.never) {
                    reasons.add("preview=never，在 holosphere 中也不会显示");
                }
            }
        }

        // This fallback guarantees at least one entry, because the checks above may all pass while
        // matchesRequirements is still false.
        if (reasons.isEmpty()) {
            reasons.add("matchesRequirements=false，但未解析出更具体原因");
        }

        return reasons;
    }

    /**
     * Returns false for a null player. Otherwise it visits indices 0 up to m_6643_() of the
     * container from m_150109_(), reads each with m_8020_, and returns true on the first stack
     * that acceptsMaterial allows for the reveal slot.
     */
    private static boolean hasRevealMaterial(ConfigSchematic schematic, CraftingContext context, int revealSlot) {
        if (context.player == null) {
            return false;
        }

        for (int index = 0; index < context.player.m_150109_().m_6643_(); index++) {
            ItemStack stack = context.player.m_150109_().m_8020_(index);
            if (schematic.acceptsMaterial(context.targetStack, context.slot, revealSlot, stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dispatches on the concrete requirement type with instanceof checks and recurses into And, Or
     * and Not children. Each leaf type is explained from its reflectively read fields, compared
     * with the context.
     */
    private static List<String> diagnoseRequirement(CraftingRequirement requirement, CraftingContext context) {
        if (requirement instanceof AndRequirement andRequirement) {
            CraftingRequirement[] children = getFieldValue(
                    AndRequirement.class,
                    andRequirement,
                    "requirements",
                    CraftingRequirement[].class);
            if (children == null || children.length == 0) {
                return List.of("and requirement 为空");
            }

            // Only failing children are explained, and duplicate reasons are removed; for example,
            // And(A fails, B passes, C fails) yields A's reasons followed by C's. If every child
            // passes, the result is an empty list.
            return Arrays.stream(children)
                    .filter(child -> !child.test(context))
                    .flatMap(child -> diagnoseRequirement(child, context).stream())
                    .distinct()
                    .toList();
        }

        if (requirement instanceof OrRequirement orRequirement) {
            CraftingRequirement[] children = getFieldValue(
                    OrRequirement.class,
                    orRequirement,
                    "requirements",
                    CraftingRequirement[].class);
            if (children == null || children.length == 0) {
                return List.of("or requirement 为空");
            }

            // Every child is explained without testing it first, and the results are merged into a
            // single entry joined by "；".
            List<String> childReasons = Arrays.stream(children)
                    .flatMap(child -> diagnoseRequirement(child, context).stream())
                    .distinct()
                    .toList();
            return List.of("or 条件全部不满足: " + String.join("；", childReasons));
        }

        if (requirement instanceof NotRequirement notRequirement) {
            CraftingRequirement child = getFieldValue(
                    NotRequirement.class,
                    notRequirement,
                    "requirement",
                    CraftingRequirement.class);
            // If the inner requirement holds, its recursive description is attached; if it is null
            // or does not hold, only the generic message is returned.
            if (child != null && child.test(context)) {
                return List.of("not 条件失败，因为其内部条件实际成立: " + String.join("；",
                        diagnoseRequirement(child, context)));
            }
            return List.of("not 条件失败");
        }

        if (requirement instanceof LockedRequirement lockedRequirement) {
            ResourceLocation key = getFieldValue(
                    LockedRequirement.class,
                    lockedRequirement,
                    "key",
                    ResourceLocation.class);
            // If the reflective read fails, the key is null and the message prints "null".
            return List.of("缺少解锁条件 " + key);
        }

        if (requirement instanceof SlotRequirement slotRequirement) {
            String slot = getFieldValue(
                    SlotRequirement.class,
                    slotRequirement,
                    "slot",
                    String.class);
            // Shows the required slot next to the context slot, so a mismatch is visible directly.
            return List.of("要求槽位为 " + slot + "，当前为 " + context.slot);
        }

        if (requirement instanceof NeverRequirement) {
            return List.of("requirement.type=tetra:never，永远不会显示");
        }

        if (requirement instanceof FeatureFlagRequirement featureFlagRequirement) {
            FeatureFlag feature = getFieldValue(
                    FeatureFlagRequirement.class,
                    featureFlagRequirement,
                    "feature",
                    FeatureFlag.class);
            return List.of("功能开关未启用: " + feature);
        }

        // There are three outcomes: no major module, a rejected level when a level was read, or a
        // generic rejection of the improvement.
        if (requirement instanceof AcceptsImprovementRequirement acceptsImprovementRequirement) {
            String improvement = getFieldValue(
                    AcceptsImprovementRequirement.class,
                    acceptsImprovementRequirement,
                    "improvement",
                    String.class);
            Integer level = getFieldValue(
                    AcceptsImprovementRequirement.class,
                    acceptsImprovementRequirement,
                    "level",
                    Integer.class);

            // This check comes first because both later branches call methods on
            // targetMajorModule.
            if (context.targetMajorModule == null) {
                return List.of("目标槽位没有 major module，无法接受强化 " + improvement);
            }

            if (level != null && !context.targetMajorModule.acceptsImprovementLevel(improvement, level)) {
                return List.of("目标模块不接受强化 " + improvement + " 的等级 " + level);
            }

            return List.of("目标模块不接受强化 " + improvement);
        }

        // The cause is narrowed step by step: no major module, improvement absent, level predicate
        // failing, then a generic message if none of these apply.
        if (requirement instanceof HasImprovementRequirement hasImprovementRequirement) {
            String improvement = getFieldValue(
                    HasImprovementRequirement.class,
                    hasImprovementRequirement,
                    "improvement",
                    String.class);
            IntegerPredicate level = getFieldValue(
                    HasImprovementRequirement.class,
                    hasImprovementRequirement,
                    "level",
                    IntegerPredicate.class);

            if (context.targetMajorModule == null) {
                return List.of("目标槽位没有 major module，无法检查已有强化 " + improvement);
            }

            if (context.targetMajorModule.getImprovement(context.targetStack, improvement) == null) {
                return List.of("目标模块没有强化 " + improvement);
            }

            if (level != null && !level.test(context.targetMajorModule.getImprovementLevel(context.targetStack, improvement))) {
                return List.of("目标模块已有强化 " + improvement + "，但等级不满足 " + describePredicate(level));
            }

            return List.of("已有强化条件不满足");
        }

        // Unlike the improvement checks, this one uses targetModule and not targetMajorModule.
        if (requirement instanceof AspectRequirement aspectRequirement) {
            ItemAspect aspect = getFieldValue(AspectRequirement.class, aspectRequirement, "aspect", ItemAspect.class);
            IntegerPredicate level = getFieldValue(AspectRequirement.class, aspectRequirement, "level", IntegerPredicate.class);

            if (context.targetModule == null) {
                return List.of("目标槽位没有 module，无法检查 aspect");
            }

            // Level is checked only once the aspect is known to be present; getAspects is called
            // again below to read the level.
            boolean hasAspect = context.targetModule.getAspects(context.targetStack).contains(aspect);
            if (!hasAspect) {
                return List.of("目标模块缺少 aspect " + aspect);
            }

            if (level != null) {
                int currentLevel = context.targetModule.getAspects(context.targetStack).getLevel(aspect);
                if (!level.test(currentLevel)) {
                    return List.of("aspect " + aspect + " 的等级为 " + currentLevel + "，不满足 " + describePredicate(level));
                }
            }

            return List.of("aspect 条件不满足");
        }

        // Every mismatch is collected instead of only the first; for example, a differing module
        // key and a differing variant produce two entries.
        if (requirement instanceof ModuleRequirement moduleRequirement) {
            String moduleKey = getFieldValue(ModuleRequirement.class, moduleRequirement, "moduleKey", String.class);
            String moduleVariant = getFieldValue(ModuleRequirement.class, moduleRequirement, "moduleVariant", String.class);
            String materialPattern = getFieldValue(ModuleRequirement.class, moduleRequirement, "materialPattern", String.class);

            if (context.targetModule == null) {
                return List.of("目标槽位没有 module");
            }

            List<String> reasons = new ArrayList<>();
            if (moduleKey != null && !moduleKey.equals(context.targetModule.getKey())) {
                reasons.add("要求 module=" + moduleKey + "，当前为 " + context.targetModule.getKey());
            }

            // The variant key is read even when moduleVariant is null, because the material
            // pattern check below also uses it.
            String currentVariant = context.targetModule.getVariantData(context.targetStack).key;
            if (moduleVariant != null && !moduleVariant.equals(currentVariant)) {
                reasons.add("要求 variant=" + moduleVariant + "，当前为 " + currentVariant);
            }

            // String.matches treats the pattern as a regex that must match the whole variant key;
            // for example, the pattern "iron" does not match "iron_ingot".
            if (materialPattern != null && !currentVariant.matches(materialPattern)) {
                reasons.add("当前 variant=" + currentVariant + " 不匹配材料规则 " + materialPattern);
            }

            return reasons.isEmpty() ? List.of("module 条件不满足") : reasons;
        }

        // The perk requirement is not evaluated here; only the perk name and the level range, if
        // any, are reported.
        if (requirement instanceof PerkRequrement perkRequrement) {
            String perk = getFieldValue(PerkRequrement.class, perkRequrement, "perk", String.class);
            IntegerPredicate level = getFieldValue(PerkRequrement.class, perkRequrement, "level", IntegerPredicate.class);
            return List.of("perk 条件可能在客户端侧不满足: " + perk + (level != null ? " " + describePredicate(level) : ""));
        }

        // Falls back to the simple class name, so requirement types not handled above still appear
        // in the log.
        return List.of("未识别的 requirement 类型: " + requirement.getClass().getSimpleName());
    }

    /**
     * Reads the bounds reflectively and formats them: min 1 and max 3 give "[1, 3]", min 2 alone
     * gives ">= 2", max 5 alone gives "<= 5", and a missing or null pair gives the unknown-range
     * text.
     */
    private static String describePredicate(IntegerPredicate predicate) {
        Integer min = getFieldValue(IntegerPredicate.class, predicate, "min", Integer.class);
        Integer max = getFieldValue(IntegerPredicate.class, predicate, "max", Integer.class);
        if (min != null && max != null) {
            return "[" + min + ", " + max + "]";
        }
        if (min != null) {
            return ">= " + min;
        }
        if (max != null) {
            return "<= " + max;
        }
        return "未知范围";
    }

    /**
     * Returns "<empty>" when m_41619_ is true; otherwise it returns the item's toString followed
     * by " x" and the m_41613_ value.
     */
    private static String describeStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return "<empty>";
        }
        return stack.m_41720_().toString() + " x" + stack.m_41613_();
    }

    // Reads a (possibly private) field by reflection; returns null if missing or of the wrong type.
    @SuppressWarnings("unchecked")
    private static <T> T getFieldValue(Class<?> owner, Object instance, String name, Class<T> type) {
        // getDeclaredField searches only the given class and not its superclasses, so owner must
        // be the declaring class. If a field is a primitive int, field.get boxes it, so
        // Integer.class still matches.
        try {
            Field field = owner.getDeclaredField(name);
            // setAccessible can throw an unchecked exception that the catch below does not handle;
            // in that case the exception reaches the Throwable catch in onContainerOpen.
            field.setAccessible(true);
            Object value = field.get(instance);
            // A null value or a value of the wrong type returns null without a log line; only
            // reflective lookup failures are logged.
            if (value == null) {
                return null;
            }
            if (!type.isInstance(value)) {
                return null;
            }
            return (T) value;
        } catch (ReflectiveOperationException exception) {
            TetraDataKubejs.LOGGER.warn("{} 读取字段 {}.{} 失败", LOG_PREFIX, owner.getSimpleName(), name, exception);
            return null;
        }
    }

    /**
     * Holds an immutable pair of a visibility flag and a reason list; visible results always carry
     * an empty list.
     */
    private static final class VisibilityResult {

        private final boolean visible;
        private final List<String> reasons;

        private VisibilityResult(boolean visible, List<String> reasons) {
            this.visible = visible;
            this.reasons = reasons;
        }

        private static VisibilityResult visible() {
            return new VisibilityResult(true, List.of());
        }

        private static VisibilityResult hidden(String reason) {
            return new VisibilityResult(false, List.of(reason));
        }

        /**
         * LinkedHashSet removes duplicates while keeping first-seen order; for example,
         * ["x","y","x"] becomes ["x","y"].
         */
        private static VisibilityResult hidden(List<String> reasons) {
            LinkedHashSet<String> deduped = new LinkedHashSet<>(reasons);
            return new VisibilityResult(false, new ArrayList<>(deduped));
        }
    }
}
