/*
 * Hooks the end of every ModularItem constructor and registers the new item's clearCaches as a
 * reload listener on Tetra's material, improvement and synergy data stores. Each reload of those
 * stores therefore clears that item's caches.
 */
package com.hp.tetra_data_kubejs.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.tetra.data.DataManager;
import se.mickelus.tetra.items.modular.IModularItem;
import se.mickelus.tetra.items.modular.ModularItem;

/**
 * 监听 Tetra 材料、改进与协同数据的重载，用于清理模块化物品缓存。
 */
@Mixin(value = ModularItem.class, remap = false)
public abstract class ModularItemMixin {
    /**
     * Runs once per constructed item, adding three listeners each time; DataManager.instance must
     * already exist when an item is constructed, or this throws.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void tetraDataKubejs$listenExtraReloads(Item.Properties properties, CallbackInfo ci) {
        IModularItem modularItem = (IModularItem) this;
        DataManager.instance.materialData.onReload(modularItem::clearCaches);
        DataManager.instance.improvementData.onReload(modularItem::clearCaches);
        DataManager.instance.synergyData.onReload(modularItem::clearCaches);
    }
}
