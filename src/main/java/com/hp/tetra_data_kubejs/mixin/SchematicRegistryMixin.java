/*
 * After SchematicRegistry.processDefinition returns, removes duplicate strings from the
 * definition's applicableMaterials. It does this by assigning a new array to the definition's
 * field.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import se.mickelus.tetra.module.SchematicRegistry;
import se.mickelus.tetra.module.schematic.SchematicDefinition;

/**
 * 去重 SchematicDefinition 的 applicableMaterials 字段。
 */
@Mixin(value = SchematicRegistry.class, remap = false)
public abstract class SchematicRegistryMixin {
    @Inject(method = "processDefinition", at = @At("RETURN"), remap = false)
    private void tetraDataKubejs$dedupeApplicableMaterials(SchematicDefinition definition, CallbackInfo ci) {
        // A null array or one with fewer than two entries cannot hold duplicates, so it is left as
        // is.
        if (definition.applicableMaterials == null || definition.applicableMaterials.length < 2) {
            return;
        }

        // LinkedHashSet keeps the first occurrence of each string in its original order, so [a, b,
        // a, c] becomes [a, b, c]; matching is exact string equality.
        definition.applicableMaterials = new LinkedHashSet<>(Arrays.asList(definition.applicableMaterials))
            .toArray(String[]::new);
    }
}
