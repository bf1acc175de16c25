// Stand-in for Minecraft's DataPackConfig: the enabled and disabled pack ids a world keeps.
package net.minecraft.world.level;

import java.util.List;

public class DataPackConfig {
    private final List<String> enabled;
    private final List<String> disabled;

    public DataPackConfig(List<String> enabled, List<String> disabled) {
        this.enabled = List.copyOf(enabled);
        this.disabled = List.copyOf(disabled);
    }

    public List<String> getEnabled() {
        return enabled;
    }

    public List<String> m_45855_() {
        return disabled;
    }
}
