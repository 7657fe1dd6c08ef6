// Stand-in for KubeJS's ServerScriptManager: reruns the server scripts and wraps the server's
// resources with KubeJS's virtual data packs on every resource load.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Puts a low virtual pack before the server's packs and a high one after them, reruns the scripts,
 * then lets the injection change the result.
 */
public class ServerScriptManager extends ScriptManager {
    public static ServerScriptManager instance;

    public ServerScriptManager() {
        super(ScriptType.SERVER, KubeJSPaths.SERVER_SCRIPTS);
    }

    public void reload(ResourceManager resourceManager) {
        reload();
    }

    public MultiPackResourceManager wrapResourceManager(CloseableResourceManager original) {
        VirtualKubeJSDataPack virtualDataPackLow = new VirtualKubeJSDataPack(false);
        VirtualKubeJSDataPack virtualDataPackHigh = new VirtualKubeJSDataPack(true);
        LinkedList<PackResources> tempPacks = new LinkedList<>(original.m_7536_().toList());
        tempPacks.addFirst(virtualDataPackLow);
        tempPacks.addLast(virtualDataPackHigh);
        MultiPackResourceManager multiPackResourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, tempPacks);
        reload(multiPackResourceManager);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::onServerReload);

        CallbackInfoReturnable<MultiPackResourceManager> cir = new CallbackInfoReturnable<>(multiPackResourceManager);
        injectAtReturn(original, cir, virtualDataPackLow, virtualDataPackHigh, tempPacks, multiPackResourceManager);
        return cir.getReturnValue();
    }

    /**
     * Stands in for Mixin: calls the mod's injection at the return of wrapResourceManager with the
     * locals it captures (LocalCapture.CAPTURE_FAILHARD).
     */
    private void injectAtReturn(Object... arguments) {
        try {
            Class<?> mixin = Class.forName("com.hp.tetra_data_kubejs.mixin.ServerScriptManagerMixin");
            for (Method method : mixin.getDeclaredMethods()) {
                if (method.getParameterCount() == arguments.length) {
                    method.setAccessible(true);
                    // Mixin merges the injector into this class and runs it on this manager; here
                    // each method with as many parameters runs on a new mixin instance.
                    method.invoke(mixin.getDeclaredConstructor().newInstance(), arguments);
                }
            }
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Injection into wrapResourceManager failed", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot apply ServerScriptManagerMixin", exception);
        }
    }
}
