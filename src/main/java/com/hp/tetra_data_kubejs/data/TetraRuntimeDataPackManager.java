/*
 * Keeps one virtual KubeJS data pack for the whole process and wires it into a multi-pack resource
 * manager, so that lookups in each namespace the pack holds also see scripted Tetra data. attach
 * creates the pack on first use, remembers the manager and registers namespaces. refresh resolves
 * a manager, clears the pack's internal collections by reflection, lets TetraScriptRegistry inject
 * fresh entries and then registers namespaces again. The pack and the remembered manager are
 * shared static state, and every public method is synchronized on the class. The three reflective
 * fields are resolved during class initialisation, so a missing field makes the class fail to
 * load.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.mixin.MultiPackResourceManagerAccessor;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraRuntimeDataPackManager {
    private static final Field LOCATION_TO_DATA_FIELD = findVirtualPackField("locationToData");
    private static final Field PATH_TO_DATA_FIELD = findVirtualPackField("pathToData");
    private static final Field NAMESPACES_FIELD = findVirtualPackField("namespaces");

    /**
     * Created once and reused across refreshes, so its identity stays stable for the duplicate
     * check in registerNamespaces.
     */
    private static VirtualKubeJSDataPack runtimeDataPack;
    /**
     * The last manager passed to attach; refresh falls back to it when the manager it is given is
     * not multi-pack.
     */
    private static MultiPackResourceManager attachedManager;

    private TetraRuntimeDataPackManager() {
    }

    public static synchronized VirtualKubeJSDataPack attach(MultiPackResourceManager resourceManager) {
        // Lazy creation keeps later calls from replacing a pack that namespace managers already
        // hold.
        if (runtimeDataPack == null) {
            runtimeDataPack = new VirtualKubeJSDataPack(true);
        }

        attachedManager = resourceManager;
        registerNamespaces(resourceManager, runtimeDataPack);
        return runtimeDataPack;
    }

    public static synchronized boolean refresh(ResourceManager resourceManager) {
        MultiPackResourceManager manager = resolveManager(resourceManager);
        // No multi-pack manager was given and none has been attached yet, so there is nothing to
        // refresh.
        if (manager == null) {
            return false;
        }

        VirtualKubeJSDataPack pack = attach(manager);
        // Clearing before inject drops entries left from the previous refresh, and registering
        // afterwards gives any namespace added by the injection its own fallback manager.
        clearRuntimeData(pack);
        TetraScriptRegistry.inject(pack, manager);
        registerNamespaces(manager, pack);
        return true;
    }

    public static synchronized MultiPackResourceManager currentManager() {
        return attachedManager;
    }

    private static MultiPackResourceManager resolveManager(ResourceManager resourceManager) {
        if (resourceManager instanceof MultiPackResourceManager multiPackResourceManager) {
            return multiPackResourceManager;
        }

        return attachedManager;
    }

    /**
     * Creates a fallback manager for any namespace the manager doesn't know yet, then pushes the
     * pack onto it, unless it already holds the pack, so that namespace's lookups can see the
     * runtime data.
     */
    private static void registerNamespaces(MultiPackResourceManager resourceManager, VirtualKubeJSDataPack pack) {
        Map<String, FallbackResourceManager> namespacedManagers =
                ((MultiPackResourceManagerAccessor) resourceManager).tetraDataKubejs$getNamespacedManagers();

        for (String namespace : pack.m_5698_(PackType.SERVER_DATA)) {
            FallbackResourceManager namespacedManager = namespacedManagers.computeIfAbsent(
                    namespace,
                    key -> new FallbackResourceManager(PackType.SERVER_DATA, key)
            );
            // The identity check stops the same pack from being pushed again on every refresh.
            if (namespacedManager.m_7536_().noneMatch(existing -> existing == pack)) {
                namespacedManager.m_215377_(pack);
            }
        }
    }

    private static void clearRuntimeData(VirtualKubeJSDataPack pack) {
        locationToData(pack).clear();
        pathToData(pack).clear();
        namespaces(pack).clear();
    }

    private static Map<ResourceLocation, String> locationToData(VirtualKubeJSDataPack pack) {
        try {
            // This is an unchecked cast. The map returned is the pack's own internal object, so
            // clearing it empties the pack itself.
            return (Map<ResourceLocation, String>) LOCATION_TO_DATA_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 locationToData", exception);
        }
    }

    private static Map<String, String> pathToData(VirtualKubeJSDataPack pack) {
        try {
            return (Map<String, String>) PATH_TO_DATA_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 pathToData", exception);
        }
    }

    private static Set<String> namespaces(VirtualKubeJSDataPack pack) {
        try {
            return (Set<String>) NAMESPACES_FIELD.get(pack);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("无法访问 VirtualKubeJSDataPack 的 namespaces", exception);
        }
    }

    private static Field findVirtualPackField(String name) {
        try {
            Field field = VirtualKubeJSDataPack.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("无法定位 VirtualKubeJSDataPack 字段: " + name, exception);
        }
    }
}
