// Stand-in for Tetra's ItemModule: a module key and the slot it sits in.
package se.mickelus.tetra.module;

public class ItemModule {
    private final String key;
    private final String slot;

    public ItemModule(String key, String slot) {
        this.key = key;
        this.slot = slot;
    }

    public String getKey() {
        return key;
    }

    public String getSlot() {
        return slot;
    }
}
