/*
 * At the return of ServerScriptManager.wrapResourceManager, takes the MultiPackResourceManager the
 * method just built from its local variables. It hands that manager to
 * TetraRuntimeDataPackManager, first to attach and then to refresh.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.hp.tetra_data_kubejs.data.TetraRuntimeDataPackManager;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.LinkedList;

import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * 在脚本重载后刷新运行时数据包。
 */
@Mixin(ServerScriptManager.class)
public class ServerScriptManagerMixin {
    /**
     * CAPTURE_FAILHARD makes loading fail if the target's locals do not match, so the four
     * parameters after cir must list the method's locals in type and order. The unused ones are
     * needed only to fill their positions.
     */
    @Inject(method = "wrapResourceManager", at = @At("RETURN"), locals = LocalCapture.CAPTURE_FAILHARD, remap = false)
    private void tetraDataKubejs$injectScriptedDataAfterReload(
        CloseableResourceManager manager,
        CallbackInfoReturnable<MultiPackResourceManager> cir,
        VirtualKubeJSDataPack virtualDataPackLow,
        VirtualKubeJSDataPack virtualDataPackHigh,
        LinkedList<?> tempPacks,
        MultiPackResourceManager multiPackResourceManager
    ) {
        // Both calls receive the same manager object that the wrapped method is returning.
        TetraRuntimeDataPackManager.attach(multiPackResourceManager);
        TetraRuntimeDataPackManager.refresh(multiPackResourceManager);
    }
}
