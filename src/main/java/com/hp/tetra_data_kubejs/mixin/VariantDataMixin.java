/*
 * After the static VariantData.merge returns, replaces the merged variant's tags and rarity with
 * values merged from both inputs. This is skipped when the second variant has replace set. Tags
 * become the union and rarity the higher ordinal, and a null side yields the other, as in the
 * material improvement mixin.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import se.mickelus.tetra.module.data.VariantData;

/**
 * 合并 VariantData 中的物品属性继承字段。
 */
@Mixin(value = VariantData.class, remap = false)
public abstract class VariantDataMixin {
    @Inject(method = "merge", at = @At("RETURN"), cancellable = true, remap = false)
    private static void tetraDataKubejs$mergeInheritedItemProperties(VariantData first, VariantData second,
            CallbackInfoReturnable<VariantData> cir) {
        VariantData result = cir.getReturnValue();
        // With replace set, the result stays as merge built it; second must be non-null here,
        // since replace is read before any other check.
        if (result == null || second.replace) {
            return;
        }

        // For example, first tags {a, b} and second tags {b, c} give {a, b, c}; if one side is
        // null, the other set object is used as is.
        result.tags = tetraDataKubejs$mergeTags(first.tags, second.tags);
        result.rarity = tetraDataKubejs$mergeRarity(first.rarity, second.rarity);
    }

    private static Set<TagKey<Item>> tetraDataKubejs$mergeTags(Set<TagKey<Item>> first, Set<TagKey<Item>> second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }

        return Stream.concat(first.stream(), second.stream()).collect(Collectors.toSet());
    }

    private static Rarity tetraDataKubejs$mergeRarity(Rarity first, Rarity second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }

        // Higher declaration order wins, so EPIC against COMMON gives EPIC; a tie returns second,
        // which is the same value.
        return first.ordinal() > second.ordinal() ? first : second;
    }
}
