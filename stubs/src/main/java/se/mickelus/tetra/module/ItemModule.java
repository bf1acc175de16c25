// Stand-in for Tetra's ItemModule: a module and the slot it sits in.
package se.mickelus.tetra.module;

public class ItemModule {
    private final String slot;

    public ItemModule(String slot) {
        this.slot = slot;
    }

    public String getSlot() {
        return slot;
    }
}
