/*
 * Declares the KubeJS event group that scripts reach as hp_TetraDataEvents. Its register event
 * fires for startup scripts and its queue event for server scripts, and both hand the script a
 * TetraDataRegistryEventJS.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

/**
 * 脚本事件组：startup 脚本用 register，server 脚本用 queue。
 */
public interface TetraDataEvents {
    EventGroup GROUP = EventGroup.of("hp_TetraDataEvents");

    EventHandler REGISTER = GROUP.startup("register", () -> TetraDataRegistryEventJS.class);

    EventHandler QUEUE = GROUP.server("queue", () -> TetraDataRegistryEventJS.class);
}
