/*
 * Keeps the hp_TetraDataEvents group out of ProbeJS event typings. It redirects the
 * EventGroup.getGroups() calls inside fetchEventClasses and compileEvents to a filtered map. Both
 * redirects share one filter, so both passes see the same groups.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.probejs.docs.EventCompiler;

import dev.latvian.mods.kubejs.event.EventGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 在 ProbeJS 事件生成过程中过滤本模组的事件组。
 */
@Mixin(value = EventCompiler.class, remap = false)
public class ProbeEventCompilerMixin {
    @Redirect(method = "fetchEventClasses", at = @At(value = "INVOKE",
        target = "Ldev/latvian/mods/kubejs/event/EventGroup;getGroups()Ljava/util/Map;"), remap = false)
    private static Map<String, EventGroup> tetraDataKubejs$filterEventGroupsForFetch() {
        return tetraDataKubejs$filterEventGroups(EventGroup.getGroups());
    }

    @Redirect(method = "compileEvents", at = @At(value = "INVOKE",
        target = "Ldev/latvian/mods/kubejs/event/EventGroup;getGroups()Ljava/util/Map;"), remap = false)
    private static Map<String, EventGroup> tetraDataKubejs$filterEventGroupsForCompile() {
        return tetraDataKubejs$filterEventGroups(EventGroup.getGroups());
    }

    /**
     * 移除不需要生成 Probe 文档的事件组。
     *
     * @param groups 原始事件组
     * @return 过滤后的事件组
     */
    private static Map<String, EventGroup> tetraDataKubejs$filterEventGroups(Map<String, EventGroup> groups) {
        // When the group is absent, the original map is returned as it is, with no copy.
        if (!groups.containsKey("hp_TetraDataEvents")) {
            return groups;
        }

        // Filtering works on a LinkedHashMap copy, which keeps the source map's iteration order
        // and leaves the registered groups map itself untouched.
        Map<String, EventGroup> filtered = new LinkedHashMap<>(groups);
        filtered.remove("hp_TetraDataEvents");
        return filtered;
    }
}
