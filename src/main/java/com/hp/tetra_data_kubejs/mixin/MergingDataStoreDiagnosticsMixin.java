/*
 * Runs the same pre-parse inspection as the DataStore mixin, this time for MergingDataStore. It
 * passes the store's arrayClass as the data class. directory and gson are read through
 * DataStoreAccessor rather than through shadows.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.data.TetraDataLoadDiagnostics;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.mutil.data.MergingDataStore;

/**
 * 在 MergingDataStore 解析数据前记录诊断信息。
 */
@Mixin(value = MergingDataStore.class, remap = false)
public abstract class MergingDataStoreDiagnosticsMixin {
    /**
     * Shadowed from MergingDataStore; this array type, not the element type, is what the inspector
     * receives.
     */
    @Shadow
    protected Class<?> arrayClass;

    @Inject(method = "parseData", at = @At("HEAD"), remap = false)
    private void tetraDataKubejs$logDataIssues(Map<ResourceLocation, JsonElement> data, CallbackInfo ci) {
        // The cast relies on DataStoreAccessor being mixed into this object's class hierarchy at
        // runtime; without that it would throw ClassCastException.
        DataStoreAccessor accessor = (DataStoreAccessor) this;
        TetraDataLoadDiagnostics.inspectDataStore(accessor.tetraDataKubejs$getDirectory(), data,
            accessor.tetraDataKubejs$getGson(), arrayClass);
    }
}
