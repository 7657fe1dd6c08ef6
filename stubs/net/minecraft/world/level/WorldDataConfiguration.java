// Stand-in for Minecraft's WorldDataConfiguration (only its data pack settings).
package net.minecraft.world.level;

/** @param f_244096_ dataPacks */
public record WorldDataConfiguration(DataPackConfig f_244096_) {
}
