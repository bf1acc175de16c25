// Stand-in for Forge's ForgeRegistries: the attribute registry, filled as the game registers attributes.
package net.minecraftforge.registries;

public final class ForgeRegistries {
    public static final ForgeRegistry ATTRIBUTES = new ForgeRegistry();

    private ForgeRegistries() {
    }
}
