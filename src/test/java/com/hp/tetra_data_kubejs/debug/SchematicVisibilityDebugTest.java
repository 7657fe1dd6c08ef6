/*
 * Tests that the schematic_debug console command switches a diagnosis that is logged when a player
 * opens a workbench, and that the diagnosis gives one reason for each hidden schematic. Each test
 * gets a fresh game and a sword from startWithSword. It registers ConfigSchematic instances built
 * by schematic and definition, opens the workbench through open, and parses the captured log with
 * hidden into a sorted map from schematic key to reason. The debug switch and both registries are
 * static, so restore switches the log off and empties the registries after every test.
 */
package com.hp.tetra_data_kubejs.debug;

import static com.hp.tetra_data_kubejs.TestGame.command;
import static com.hp.tetra_data_kubejs.TestGame.tetra;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tetra_data_kubejs.TestGame;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.mickelus.tetra.FeatureFlag;
import se.mickelus.tetra.aspect.ItemAspect;
import se.mickelus.tetra.blocks.workbench.WorkbenchContainer;
import se.mickelus.tetra.blocks.workbench.WorkbenchTile;
import se.mickelus.tetra.items.modular.ModularItem;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ItemModuleMajor;
import se.mickelus.tetra.module.ModuleRegistry;
import se.mickelus.tetra.module.SchematicRegistry;
import se.mickelus.tetra.module.data.AspectData;
import se.mickelus.tetra.module.data.VariantData;
import se.mickelus.tetra.module.schematic.ConfigSchematic;
import se.mickelus.tetra.module.schematic.PreviewVisibility;
import se.mickelus.tetra.module.schematic.SchematicDefinition;
import se.mickelus.tetra.module.schematic.UpgradeSchematic;
import se.mickelus.tetra.module.schematic.requirement.*;

/** schematic_debug switches the workbench diagnosis, which logs why each schematic is hidden. */
class SchematicVisibilityDebugTest {
    /**
     * One shared aspect instance is used both in the blade variant's aspects and in the
     * aspect-level requirement, so the requirement compares against the level the variant actually
     * carries.
     */
    private static final ItemAspect EDGED = new ItemAspect("edged_weapon");
    /**
     * Workbench position; the log header is expected to print it through BlockPos.toString.
     */
    private static final BlockPos POS = new BlockPos(1, 64, -2);

    private MinecraftServer server;
    private WorkbenchTile workbench;

    /** A sword with a major blade (iron, edged 2, shiny 1 of at most 3), a minor hilt and an empty guard. */
    @BeforeEach
    void startWithSword() {
        // Reset comes before start so that each test begins with a fresh game.
        TestGame.reset();
        server = TestGame.start();
        // Only blade and hilt modules exist, so the guard gets nothing. The blade allows shiny up
        // to level 3 and its iron variant gives edged_weapon 2; these are the values the level
        // requirements in the second test compare against.
        ModuleRegistry.instance.setModules(List.of(
                new ItemModuleMajor("sword/blade", "sword/basic_blade", Map.of("shiny", 3), variant("basic_blade/iron", Map.of(EDGED, 2))),
                new ItemModule("sword/hilt", "sword/basic_hilt", variant("basic_hilt/oak", Map.of()))));
        // The item's two slot arrays declare blade, hilt and guard between them.
        ItemStack sword = new ItemStack(new ModularItem("tetra:modular_sword", new Item.Properties(),
                new String[]{"sword/blade", "sword/hilt"}, new String[]{"sword/guard"}), 1);
        // Tag keys map slot to module, module_variant to variant, and module:improvement to level,
        // so the blade has shiny at 1 while the guard has no entry and stays empty.
        sword.getTag().putAll(Map.of("sword/blade", "sword/basic_blade", "sword/basic_blade_variant", "basic_blade/iron",
                "sword/basic_blade:shiny", "1", "sword/hilt", "sword/basic_hilt", "sword/basic_hilt_variant", "basic_hilt/oak"));
        // The workbench holds the sword and the unlock blade/unlocked, which the requirements
        // below treat as present; blade/locked stays missing.
        workbench = new WorkbenchTile(new Level("minecraft:overworld"), POS, new BlockState("tetra:basic_workbench"),
                sword, tetra("blade/unlocked"));
    }

    @AfterEach
    void restore() {
        // This runs even when a test fails partway, so the static switch never stays on for the
        // next test.
        SchematicVisibilityDebug.setEnabled(false);
        SchematicRegistry.setSchematics(List.of());
        ModuleRegistry.instance.setModules(List.of());
    }

    @Test
    void commandsSwitchTheLogOfHiddenSchematicsOnWorkbenchOpen() {
        // test/never has no requirement, but its preview is set to never, so it is built as a raw
        // definition and wrapped in its own ConfigSchematic.
        SchematicDefinition never = definition("test/never", null, "sword/blade");
        never.preview = PreviewVisibility.never;
        // Of these six schematics, only test/visible should show. other_item targets a slot the
        // sword lacks, empty_slot targets the empty guard, and locked needs an unlock the
        // workbench lacks. In test/and the unlock half passes but the experimental flag, built as
        // false, fails.
        SchematicRegistry.setSchematics(List.of(
                schematic("test/visible", new LockedRequirement(tetra("blade/unlocked")), "sword/blade"),
                schematic("test/other_item", null, "double/head_left"),
                schematic("test/empty_slot", null, "sword/guard"),
                schematic("test/locked", new LockedRequirement(tetra("blade/locked")), "sword/blade"),
                schematic("test/and", new AndRequirement(new LockedRequirement(tetra("blade/unlocked")),
                        new FeatureFlagRequirement(new FeatureFlag("experimental", false))), "sword/blade"),
                new ConfigSchematic(never, "kubejs")));

        // The log starts out off, which is also the state restore leaves behind.
        assertEquals(List.of("加工台 schematic 调试日志当前为关闭状态。"), command(server, "hp_tetra_data_kubejs schematic_debug status"));
        assertEquals(List.of("加工台 schematic 调试日志已开启。"), command(server, "hp_tetra_data_kubejs schematic_debug on"));
        String log = open();
        // The header names the player, the position and the item with its count.
        assertTrue(log.contains("[加工台图纸调试] 玩家=Steve 位置=" + POS + " 物品=tetra:modular_sword x1\n"), log);
        // Only schematics that reached a slot get the slot prefix; other_item and empty_slot are
        // rejected before any slot requirement is checked.
        assertEquals(Map.of(
                "test/other_item", "与当前目标物品无关",
                "test/empty_slot", "不适用于当前物品的任何槽位",
                "test/locked", "槽位 sword/blade: 缺少解锁条件 tetra:blade/locked",
                "test/and", "槽位 sword/blade: 功能开关未启用: experimental",
                "test/never", "槽位 sword/blade: preview=never，在 holosphere 中也不会显示"), hidden(log));
        // The summary counts 1 visible and 5 hidden, which covers all six registered schematics.
        assertTrue(log.contains("[加工台图纸调试] 分析完成，可见=1 不可见=5\n"), log);

        // When the log is off, opening the workbench logs nothing at all, so the captured text is
        // empty.
        assertEquals(List.of("加工台 schematic 调试日志已关闭。"), command(server, "hp_tetra_data_kubejs schematic_debug off"));
        assertEquals("", open());
        // toggle flips whatever state is current: from off it turns on, and the next toggle turns
        // it off again.
        assertEquals(List.of("加工台 schematic 调试日志已开启。"), command(server, "hp_tetra_data_kubejs schematic_debug toggle"));
        assertEquals(List.of("加工台 schematic 调试日志当前为开启状态。"), command(server, "hp_tetra_data_kubejs schematic_debug status"));
        assertEquals(List.of("加工台 schematic 调试日志已关闭。"), command(server, "hp_tetra_data_kubejs schematic_debug toggle"));
        assertEquals("", open());
    }

    @Test
    void eachRequirementBranchNamesItsReason() {
        // Every schematic targets a slot that holds a module, so each one reaches its requirement
        // and the reason names the branch that failed.
        SchematicRegistry.setSchematics(List.of(
                schematic("test/or", new OrRequirement(new LockedRequirement(tetra("blade/locked")), new SlotRequirement("sword/hilt")), "sword/blade"),
                schematic("test/not", new NotRequirement(new SlotRequirement("sword/blade")), "sword/blade"),
                schematic("test/module", new ModuleRequirement("sword/long_blade", "basic_blade/steel", "basic_blade/(gold|bronze)"), "sword/blade"),
                schematic("test/aspect_missing", new AspectRequirement(new ItemAspect("blunt"), null), "sword/blade"),
                schematic("test/aspect_level", new AspectRequirement(EDGED, new IntegerPredicate(3, null)), "sword/blade"),
                schematic("test/improvement_missing", new HasImprovementRequirement("glowing", null), "sword/blade"),
                schematic("test/improvement_level", new HasImprovementRequirement("shiny", new IntegerPredicate(2, 5)), "sword/blade"),
                schematic("test/accepts_level", new AcceptsImprovementRequirement("shiny", 4), "sword/blade"),
                schematic("test/accepts_minor", new AcceptsImprovementRequirement("shiny", 1), "sword/hilt"),
                schematic("test/slot", new SlotRequirement("sword/guard"), "sword/blade", "sword/hilt"),
                schematic("test/perk", new PerkRequrement("smithing", new IntegerPredicate(null, -1)), "sword/blade")));
        // Enabled directly rather than through the command; restore switches it off again.
        SchematicVisibilityDebug.setEnabled(true);

        String log = open();
        // The expected reasons trace the sword's values. The or reason joins each failed child
        // with a full-width semicolon. The not reason reports that its inner condition held. The
        // module reason lists the key, the variant and the material regex, each checked against
        // iron. aspect_level compares edged 2 with a minimum of 3. improvement_level finds shiny 1
        // outside [2, 5]. accepts_level asks for 4, above the maximum of 3. The hilt has no major
        // module. test/slot gives one reason per slot, separated by " | ".
        Map<String, String> expected = new TreeMap<>(Map.of(
                "test/or", "槽位 sword/blade: or 条件全部不满足: 缺少解锁条件 tetra:blade/locked；要求槽位为 sword/hilt，当前为 sword/blade",
                "test/not", "槽位 sword/blade: not 条件失败，因为其内部条件实际成立: 要求槽位为 sword/blade，当前为 sword/blade",
                "test/module", "槽位 sword/blade: 要求 module=sword/long_blade，当前为 sword/basic_blade、要求 variant=basic_blade/steel，当前为 basic_blade/iron、当前 variant=basic_blade/iron 不匹配材料规则 basic_blade/(gold|bronze)",
                "test/aspect_missing", "槽位 sword/blade: 目标模块缺少 aspect blunt",
                "test/aspect_level", "槽位 sword/blade: aspect edged_weapon 的等级为 2，不满足 >= 3",
                "test/improvement_missing", "槽位 sword/blade: 目标模块没有强化 glowing",
                "test/improvement_level", "槽位 sword/blade: 目标模块已有强化 shiny，但等级不满足 [2, 5]",
                "test/accepts_level", "槽位 sword/blade: 目标模块不接受强化 shiny 的等级 4",
                "test/accepts_minor", "槽位 sword/hilt: 目标槽位没有 major module，无法接受强化 shiny",
                "test/slot", "槽位 sword/blade: 要求槽位为 sword/guard，当前为 sword/blade | 槽位 sword/hilt: 要求槽位为 sword/guard，当前为 sword/hilt"));
        // Map.of holds at most ten pairs, so the eleventh is added to the mutable copy. A
        // predicate with only a maximum of -1 prints as <= -1, and the perk reason says it may
        // fail on the client side rather than that it fails.
        expected.put("test/perk", "槽位 sword/blade: perk 条件可能在客户端侧不满足: smithing <= -1");
        assertEquals(expected, hidden(log));
        // All eleven schematics are hidden and none is visible.
        assertTrue(log.contains("[加工台图纸调试] 分析完成，可见=0 不可见=11\n"), log);
    }

    /** What the log prints when Steve, carrying nothing, opens the workbench. */
    private String open() {
        Player player = new Player("Steve", List.of(), Map.of());
        // Posting the container-open event is what starts the diagnosis; TestGame.log returns the
        // text logged while the event is posted.
        return TestGame.log(() -> MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, new WorkbenchContainer(workbench))));
    }

    /** The hidden schematics the log names, with their reasons. */
    private static Map<String, String> hidden(String log) {
        // A TreeMap gives a stable order in failure messages; a repeated key would keep only its
        // last reason.
        Map<String, String> hidden = new TreeMap<>();
        // Only hidden-schematic lines are parsed; the header and the summary line are skipped.
        log.lines().filter(line -> line.contains("[加工台图纸调试] 隐藏 schematic=")).forEach(line -> {
            // The key runs from after schematic= up to the source field, which every schematic
            // built here gives as [kubejs]. The reason is everything after 原因=. A line without
            // that source field would make indexOf return -1 and substring throw.
            String rest = line.substring(line.indexOf("schematic=") + "schematic=".length());
            hidden.put(rest.substring(0, rest.indexOf(" 来源=[kubejs] 原因=")), rest.substring(rest.indexOf("原因=") + "原因=".length()));
        });
        return hidden;
    }

    private static UpgradeSchematic schematic(String key, CraftingRequirement requirement, String... slots) {
        // Every schematic gets the source kubejs, which hidden relies on when it cuts out the key.
        return new ConfigSchematic(definition(key, requirement, slots), "kubejs");
    }

    /**
     * A null requirement leaves visibility to the slots and the preview setting alone.
     */
    private static SchematicDefinition definition(String key, CraftingRequirement requirement, String... slots) {
        SchematicDefinition definition = new SchematicDefinition();
        definition.key = key;
        definition.slots = slots;
        definition.requirement = requirement;
        return definition;
    }

    /**
     * The variant carries only a key and aspect levels, which is all the module and aspect
     * requirements read.
     */
    private static VariantData variant(String key, Map<ItemAspect, Integer> aspects) {
        VariantData variant = new VariantData();
        variant.key = key;
        variant.aspects = new AspectData(aspects);
        return variant;
    }
}
