/*
 * Hooks two static I18n methods at their head so that translations set by scripts win over the
 * game's own. One is the String lookup that takes a key and format arguments. The other is the
 * Boolean existence check, which answers true for any key the helper reports as custom.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import net.minecraft.client.resources.language.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端翻译优先使用脚本注册的 Tetra 翻译。
 */
@Mixin(value = I18n.class, remap = false)
public abstract class I18nMixin {
    @Inject(method = "m_118938_", at = @At("HEAD"), cancellable = true, remap = false)
    private static void tetraDataKubejs$translate(String key, Object[] args, CallbackInfoReturnable<String> cir) {
        String translated = TetraClientTranslationHelper.translate(key, args);
        // Null means no script translation, so the callback is left alone and the normal I18n
        // lookup runs.
        if (translated != null) {
            cir.setReturnValue(translated);
        }
    }

    @Inject(method = "m_118936_", at = @At("HEAD"), cancellable = true, remap = false)
    private static void tetraDataKubejs$exists(String key, CallbackInfoReturnable<Boolean> cir) {
        if (TetraClientTranslationHelper.hasCustomTranslation(key)) {
            cir.setReturnValue(true);
        }
    }
}
