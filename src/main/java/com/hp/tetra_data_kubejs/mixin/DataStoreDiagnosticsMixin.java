/*
 * At the start of each DataStore.parseData call, hands the raw JSON map to
 * TetraDataLoadDiagnostics.inspectDataStore, together with the store's directory, Gson instance
 * and data class.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.hp.tetra_data_kubejs.data.TetraDataLoadDiagnostics;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.mutil.data.DataStore;

/**
 * 在 DataStore 解析数据前记录诊断信息。
 */
@Mixin(value = DataStore.class, remap = false)
public abstract class DataStoreDiagnosticsMixin {
    /**
     * Shadow fields bind by name to the target class's own fields, so these names must match
     * DataStore's fields exactly.
     */
    @Shadow
    protected Gson gson;

    @Shadow
    protected String directory;

    @Shadow
    protected Class<?> dataClass;

    /**
     * Injected at HEAD, so inspection sees the unparsed input; the injection is not marked
     * cancellable, so it cannot stop parsing by cancelling.
     */
    @Inject(method = "parseData", at = @At("HEAD"), remap = false)
    private void tetraDataKubejs$logDataIssues(Map<ResourceLocation, JsonElement> data, CallbackInfo ci) {
        TetraDataLoadDiagnostics.inspectDataStore(directory, data, gson, dataClass);
    }
}
