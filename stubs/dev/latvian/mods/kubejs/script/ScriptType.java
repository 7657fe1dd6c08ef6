// Stand-in for KubeJS's ScriptType: which script folder a script comes from.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP,
    SERVER,
    CLIENT
}
