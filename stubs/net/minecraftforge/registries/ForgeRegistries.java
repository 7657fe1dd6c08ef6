// Stand-in for Forge's ForgeRegistries: the attribute registry, holding Minecraft's attribute ids.
package net.minecraftforge.registries;

import java.util.LinkedHashSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only thirteen fixed attribute ids, whereas Forge's attribute registry also lists every
 * attribute that mods register.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<Object> ATTRIBUTES = new IForgeRegistry<>(Stream.of(
            "generic.max_health", "generic.follow_range", "generic.knockback_resistance", "generic.movement_speed",
            "generic.flying_speed", "generic.attack_damage", "generic.attack_knockback", "generic.attack_speed",
            "generic.armor", "generic.armor_toughness", "generic.luck", "horse.jump_strength",
            "zombie.spawn_reinforcements")
            .map(path -> new ResourceLocation("minecraft", path))
            .collect(LinkedHashSet::new, LinkedHashSet::add, LinkedHashSet::addAll));

    private ForgeRegistries() {
    }
}
