/*
 * Mixin accessor interface that exposes DataStore's gson, directory and dataClass fields. Other
 * mixins can cast a store to this interface and read those fields.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.google.gson.Gson;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import se.mickelus.mutil.data.DataStore;

/**
 * DataStore 内部字段访问器，用于诊断输出。
 */
@Mixin(value = DataStore.class, remap = false)
public interface DataStoreAccessor {
    @Accessor("gson")
    Gson tetraDataKubejs$getGson();

    @Accessor("directory")
    String tetraDataKubejs$getDirectory();

    @Accessor("dataClass")
    Class<?> tetraDataKubejs$getDataClass();
}
