/*
 * KubeJS plugin that connects this mod's scripted Tetra data to KubeJS lifecycle hooks. It
 * registers the event group and runs the startup registration event against a startup scope that
 * is cleared first. It wraps each server reload's queue event between beginning and committing a
 * staging scope. It also exposes preset color names to scripts and hands asset JSON generation to
 * the script registry.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.data.TetraColorUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * KubeJS 插件入口，负责注册事件、初始化数据仓库并生成资源。
 */
public class TetraDataKubejsPlugin extends KubeJSPlugin {

    @Override
    public void registerEvents() {
        TetraDataEvents.GROUP.register();
    }

    @Override
    public void initStartup() {
        // Cleared first so the event posted below starts from an empty startup scope.
        TetraScriptRegistry.clearStartup();
        TetraDataEvents.REGISTER.post(ScriptType.STARTUP,
            new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.STARTUP));
    }

    @Override
    public void onServerReload() {
        // The begin and commit calls bracket the event, so every server script handler runs while
        // staging is open and the commit comes after all of them.
        TetraScriptRegistry.beginServerStaging();
        TetraDataEvents.QUEUE.post(ScriptType.SERVER,
            new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
        TetraScriptRegistry.commitServerStaging();
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        // hp_TetraColors.<preset> is the preset's own name, as the generated typings declare.
        event.add("hp_TetraColors", TetraColorUtil.presetNames().stream()
            .collect(Collectors.toMap(Function.identity(), Function.identity())));
    }

    @Override
    public void generateAssetJsons(AssetJsonGenerator generator) {
        TetraScriptRegistry.generateAssetJsons(generator);
    }
}
