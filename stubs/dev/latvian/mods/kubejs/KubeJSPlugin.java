// Stand-in for KubeJS's plugin base class: the hooks a plugin may override.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.BindingsEvent;

public class KubeJSPlugin {
    public void registerEvents() {
    }

    public void initStartup() {
    }

    public void onServerReload() {
    }

    public void registerBindings(BindingsEvent event) {
    }

    public void generateAssetJsons(AssetJsonGenerator generator) {
    }
}
