// Stand-in for Tetra's ItemEffect: effects are registered by key, in the private static effectMap.
package se.mickelus.tetra.effect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemEffect {
    private static final Map<String, ItemEffect> effectMap = new ConcurrentHashMap<>();

    private ItemEffect() {
    }

    public static ItemEffect get(String key) {
        return effectMap.computeIfAbsent(key, ignored -> new ItemEffect());
    }
}
