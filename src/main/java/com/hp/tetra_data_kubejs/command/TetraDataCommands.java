/*
 * Registers the hp_tetra_data_kubejs command tree on the Forge event bus, with subcommands that
 * reload KubeJS server scripts and re-stage queued Tetra data, switch schematic debug logging,
 * export Tetra data as KJS scripts and regenerate completions. The apply and reload tetra paths
 * share reloadServerScriptsAndQueue. Apply then runs a full datapack reload; reload tetra instead
 * re-runs each Tetra data store through reflection. Handlers report to the command source and
 * return 1 on success or 0 on failure.
 */
package com.hp.tetra_data_kubejs.command;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraGeneratedKjsExporter;
import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.debug.SchematicVisibilityDebug;
import com.hp.tetra_data_kubejs.kube.TetraDataEvents;
import com.hp.tetra_data_kubejs.kube.TetraDataProbeSnippets;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;
import com.mojang.brigadier.CommandDispatcher;

import dev.latvian.mods.kubejs.core.MinecraftServerKJS;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.mutil.data.DataStore;
import se.mickelus.tetra.data.DataManager;

@Mod.EventBusSubscriber(modid = "tetra_data_kubejs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TetraDataCommands {
    private TetraDataCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root literal, so it gates every subcommand below it.
        dispatcher.register(Commands.m_82127_("hp_tetra_data_kubejs")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("apply")
                        .executes(context -> apply(context.getSource())))
                .then(Commands.m_82127_("reload")
                        .then(Commands.m_82127_("tetra")
                                .executes(context -> reloadTetra(context.getSource()))))
                .then(Commands.m_82127_("schematic_debug")
                        .then(Commands.m_82127_("on")
                                .executes(context -> setSchematicDebug(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setSchematicDebug(context.getSource(), false)))
                        .then(Commands.m_82127_("toggle")
                                .executes(context -> toggleSchematicDebug(context.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(context -> schematicDebugStatus(context.getSource()))))
                .then(Commands.m_82127_("export_kjs")
                        .executes(context -> exportKjs(context.getSource())))
                .then(Commands.m_82127_("export_kjs_grouped")
                        .executes(context -> exportGroupedKjs(context.getSource())))
                .then(Commands.m_82127_("reload_completions")
                        .executes(context -> reloadCompletions(context.getSource()))));
    }

    /**
     * Failure to reload scripts stops the command before any datapack reload, returning 0. The
     * success message is sent first, then ReloadCommand runs with the pack list from
     * discoverNewPacks.
     */
    private static int apply(CommandSourceStack source) {
        var server = source.m_81377_();
        var manager = ServerScriptManager.instance;
        if (manager == null) {
            source.m_81352_(Component.m_237113_("KubeJS server script manager is not ready yet."));
            return 0;
        }

        try {
            // The cast relies on the server implementing MinecraftServerKJS; the scripts and
            // runtime pack reload against this resource manager.
            var resources = ((MinecraftServerKJS) server).kjs$getReloadableResources().f_206584_();
            reloadServerScriptsAndQueue(manager, resources);
        } catch (Throwable throwable) {
            TetraDataKubejs.LOGGER.error("Failed to apply queued Tetra server_scripts data", throwable);
            source.m_81352_(Component.m_237113_("Failed to reload KubeJS server_scripts. Check kubejs/logs and latest.log."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Reloaded KubeJS server_scripts and staged hp_TetraDataEvents.queue(...). Running datapack reload..."), true);
        ReloadCommand.m_138235_(discoverNewPacks(server), source);
        return 1;
    }

    /**
     * Starts from the pack IDs given by m_10523_ and appends each ID from m_10514_ that the world
     * data doesn't list as disabled. The LinkedHashSet keeps existing IDs first and in order and
     * drops duplicates. Example: starting IDs [a, b], listed IDs [a, b, c, d], disabled [d] gives
     * [a, b, c].
     */
    private static Collection<String> discoverNewPacks(MinecraftServer server) {
        server.m_129891_().m_10506_();
        Collection<String> selected = new LinkedHashSet<>(server.m_129891_().m_10523_());
        var worldData = server.m_129910_();
        var disabled = worldData.m_6645_().f_244096_().m_45855_();

        for (String packId : server.m_129891_().m_10514_()) {
            if (!disabled.contains(packId) && !selected.contains(packId)) {
                selected.add(packId);
            }
        }

        return selected;
    }

    private static int setSchematicDebug(CommandSourceStack source, boolean enabled) {
        SchematicVisibilityDebug.setEnabled(enabled);
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志已" + (enabled ? "开启" : "关闭") + "。"), true);
        return 1;
    }

    private static int toggleSchematicDebug(CommandSourceStack source) {
        // The message uses the value toggle returns, so it reports the state just set rather than
        // reading it again.
        var enabled = SchematicVisibilityDebug.toggle();
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志已" + (enabled ? "开启" : "关闭") + "。"), true);
        return 1;
    }

    private static int schematicDebugStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("加工台 schematic 调试日志当前为" + (SchematicVisibilityDebug.isEnabled() ? "开启" : "关闭") + "状态。"), false);
        return 1;
    }

    /**
     * Exports from getServerResources, not the KJS reloadable resources used by the reload paths.
     * Any exception is logged and reported, and the command returns 0.
     */
    private static int exportKjs(CommandSourceStack source) {
        try {
            var resources = source.m_81377_().getServerResources().f_206584_();
            var summary = TetraGeneratedKjsExporter.export(resources);
            source.m_288197_(() -> Component.m_237113_("已导出 " + summary.total() + " 个 tetra 数据文件为 KJS 脚本，输出目录：" + summary.root()), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export tetra datapack jsons as KJS scripts", exception);
            source.m_81352_(Component.m_237113_("导出 tetra 数据到 KJS 脚本失败，请检查 latest.log。"));
            return 0;
        }
    }

    private static int exportGroupedKjs(CommandSourceStack source) {
        try {
            var resources = source.m_81377_().getServerResources().f_206584_();
            // Only the output root from the summary goes into the message; no file count is
            // reported here.
            var summary = TetraGeneratedKjsExporter.exportGroupedBySchematicOutcome(resources);
            source.m_288197_(() -> Component.m_237113_("已按 schematic outcome 分组导出 KJS 脚本，输出目录：" + summary.root()), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to export grouped tetra KJS scripts", exception);
            source.m_81352_(Component.m_237113_("按 schematic outcome 分组导出 KJS 脚本失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Reloads only Tetra's data stores without a full datapack reload. Both the Tetra DataManager
     * and the KubeJS script manager must exist, otherwise the command returns 0. An exception
     * partway through the store loop leaves the stores before it already reloaded.
     */
    private static int reloadTetra(CommandSourceStack source) {
        var dataManager = DataManager.instance;
        if (dataManager == null) {
            source.m_81352_(Component.m_237113_("Tetra 数据管理器尚未初始化。"));
            return 0;
        }

        try {
            var manager = ServerScriptManager.instance;
            if (manager == null) {
                source.m_81352_(Component.m_237113_("KubeJS server script manager is not ready yet."));
                return 0;
            }

            var resources = ((MinecraftServerKJS) source.m_81377_()).kjs$getReloadableResources().f_206584_();
            reloadServerScriptsAndQueue(manager, resources);

            // Scripts and the runtime pack are refreshed first, so each store's prepare step reads
            // the newly staged data.
            for (DataStore<?> dataStore : tetraDataStores(dataManager)) {
                reloadDataStore(dataStore, resources);
            }

            source.m_288197_(() -> Component.m_237113_("已重载 KubeJS server_scripts 并单独重载 Tetra 数据。"), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra data stores only", exception);
            source.m_81352_(Component.m_237113_("单独重载 Tetra 数据失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * The order matters: scripts reload first so the queue event reaches the new handlers. Staging
     * begins before the post, so handlers write into the SERVER_STAGING scope, and the commit
     * follows. If refresh reports false, the IllegalStateException makes either caller return 0.
     */
    private static void reloadServerScriptsAndQueue(ServerScriptManager manager, ResourceManager resources) {
        manager.reload(resources);
        TetraScriptRegistry.beginServerStaging();
        TetraDataEvents.QUEUE.post(ScriptType.SERVER, new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
        TetraScriptRegistry.commitServerStaging();

        if (!TetraRuntimeDataPackManager.refresh(resources)) {
            throw new IllegalStateException("当前资源管理器不支持刷新脚本化 Tetra 数据包");
        }
    }

    /**
     * Typings are regenerated from the server resources before the ProbeJS snippets are written.
     */
    private static int reloadCompletions(CommandSourceStack source) {
        try {
            var resources = source.m_81377_().getServerResources().f_206584_();
            TetraScriptRegistry.updateTypings(resources);
            TetraDataProbeSnippets.writeSnippets();
            source.m_288197_(() -> Component.m_237113_("已重新生成 tetra_data_kubejs 补全和 ProbeJS 片段。"), true);
            return 1;
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.error("Failed to reload tetra_data_kubejs completions", exception);
            source.m_81352_(Component.m_237113_("重新生成 tetra_data_kubejs 补全失败，请检查 latest.log。"));
            return 0;
        }
    }

    /**
     * Reads the private dataStores array of DataManager. A reflection failure is wrapped in
     * IllegalStateException, which reloadTetra's catch turns into a failure message. The list is a
     * fixed-size view over that array.
     */
    private static List<DataStore<?>> tetraDataStores(DataManager dataManager) {
        try {
            Field field = DataManager.class.getDeclaredField("dataStores");
            field.setAccessible(true);
            DataStore<?>[] stores = (DataStore<?>[]) field.get(dataManager);
            return Arrays.asList(stores);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("无法读取 Tetra 数据仓库列表", exception);
        }
    }

    /**
     * Runs the store's prepare and apply steps by hand, with the same resources for both, and
     * feeds the map from prepare straight into apply. InactiveProfiler.f_18554_ fills the profiler
     * parameter. Methods are found through findMethod because the store's own class may not
     * declare them.
     */
    private static void reloadDataStore(DataStore<?> dataStore, ResourceManager resources) throws Exception {
        Method prepareMethod = findMethod(dataStore.getClass(), "prepare", ResourceManager.class, ProfilerFiller.class);
        Method applyMethod = findMethod(dataStore.getClass(), "apply", Map.class, ResourceManager.class, ProfilerFiller.class);
        Map<?, ?> prepared = (Map<?, ?>) prepareMethod.invoke(dataStore, resources, InactiveProfiler.f_18554_);
        applyMethod.invoke(dataStore, prepared, resources, InactiveProfiler.f_18554_);
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared method
     * whose parameter types match exactly, made accessible. When the superclass becomes null, it
     * throws NoSuchMethodException carrying only the name. Example: a store whose parent declares
     * prepare is matched on the second pass.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }
}
