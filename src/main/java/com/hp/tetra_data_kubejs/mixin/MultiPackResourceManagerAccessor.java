/*
 * Exposes the private namespacedManagers map of a MultiPackResourceManager, with one
 * FallbackResourceManager per namespace, through a getter whose prefixed name the mixin adds to
 * that class.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Map;

import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * MultiPackResourceManager 的命名空间管理器访问器，用于挂载运行时数据包。
 */
@Mixin(MultiPackResourceManager.class)
public interface MultiPackResourceManagerAccessor {
    @Accessor("namespacedManagers")
    Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers();
}
