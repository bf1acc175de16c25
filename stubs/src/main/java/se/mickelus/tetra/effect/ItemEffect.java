// Stand-in for Tetra's ItemEffect: effects are registered by key, in the private static effectMap.
package se.mickelus.tetra.effect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemEffect {
    private static final Map<String, ItemEffect> effectMap = new ConcurrentHashMap<>();

    private final String key;

    private ItemEffect(String key) {
        this.key = key;
    }

    public static ItemEffect get(String key) {
        return effectMap.computeIfAbsent(key, ItemEffect::new);
    }

    public String getKey() {
        return key;
    }
}
