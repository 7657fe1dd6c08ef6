/*
 * Runs after MaterialImprovementData.combine builds an ImprovementData for a material. It
 * overwrites the result's tags and rarity with values merged from this improvement and the
 * material. Tags become the union of both sets, rarity becomes the one with the higher ordinal,
 * and a null on either side yields the other.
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

import se.mickelus.tetra.module.data.ImprovementData;
import se.mickelus.tetra.module.data.MaterialData;
import se.mickelus.tetra.module.data.MaterialImprovementData;

/**
 * 合并材质与改进数据中的物品属性继承字段。
 */
@Mixin(value = MaterialImprovementData.class, remap = false)
public abstract class MaterialImprovementDataMixin {
    @Inject(method = "combine", at = @At("RETURN"), cancellable = true, remap = false)
    private void tetraDataKubejs$combineInheritedItemProperties(MaterialData material,
            CallbackInfoReturnable<ImprovementData> cir) {
        ImprovementData result = cir.getReturnValue();
        // Nothing is merged when combine returned no result.
        if (result == null) {
            return;
        }

        // The cast through Object is how a mixin reaches its target instance, since the compiler
        // does not know that this is a MaterialImprovementData.
        MaterialImprovementData self = (MaterialImprovementData) (Object) this;
        // Whatever combine had already set in tags and rarity is replaced, not added to.
        result.tags = tetraDataKubejs$mergeTags(self.tags, material.tags);
        result.rarity = tetraDataKubejs$mergeRarity(self.rarity, material.rarity);
    }

    private static Set<TagKey<Item>> tetraDataKubejs$mergeTags(Set<TagKey<Item>> first, Set<TagKey<Item>> second) {
        if (first == null) {
            // When one side is null, the other set object itself is returned and shared with the
            // result, not copied.
            return second;
        }
        if (second == null) {
            return first;
        }

        // Only when both sets exist is a new set built, with duplicates collapsed; neither input
        // set is modified.
        return Stream.concat(first.stream(), second.stream()).collect(Collectors.toSet());
    }

    private static Rarity tetraDataKubejs$mergeRarity(Rarity first, Rarity second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }

        // Compares enum declaration order, COMMON, UNCOMMON, RARE, EPIC; for example UNCOMMON
        // against RARE gives RARE, and equal values return second.
        return first.ordinal() > second.ordinal() ? first : second;
    }
}
