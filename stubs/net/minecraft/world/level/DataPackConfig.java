// Stand-in for Minecraft's DataPackConfig (only the disabled pack ids).
package net.minecraft.world.level;

import java.util.List;

/** @param m_45855_ getDisabled */
public record DataPackConfig(List<String> m_45855_) {
}
