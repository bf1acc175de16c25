// Stand-in for Minecraft's WorldDataConfiguration: holds a world's data pack configuration.
package net.minecraft.world.level;

/**
 * Minecraft's record also holds the enabled feature flags; this one holds only the packs.
 */
public record WorldDataConfiguration(DataPackConfig f_244096_) {
}
