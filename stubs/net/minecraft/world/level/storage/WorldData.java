// Stand-in for Minecraft's WorldData, the world's saved settings (only its data configuration).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.WorldDataConfiguration;

/** @param m_6645_ getDataConfiguration */
public record WorldData(WorldDataConfiguration m_6645_) {
}
