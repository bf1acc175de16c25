// Stand-in for Minecraft's PackType: which top folder of a pack a resource lives in.
package net.minecraft.server.packs;

/**
 * Minecraft also has CLIENT_RESOURCES, for assets.
 */
public enum PackType {
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
