/*
 * Turns a color name or hex string into a bare hex string. The input is normalized and looked up
 * in a fixed table of named presets, and anything not in the table is returned in its normalized
 * form.
 */
package com.hp.tetra_data_kubejs.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TetraColorUtil {

    /**
     * A LinkedHashMap, so presetNames iterates in the insertion order below.
     */
    private static final Map<String, String> PRESET_COLORS = createPresetColors();

    private TetraColorUtil() {
    }

    public static String resolve(String value) {
        String normalized = normalize(value);
        // " Light-Blue " normalizes to light_blue and resolves to 3ab3da. "#FF00AA" becomes
        // ff00aa, which is not a preset and is returned as is.
        return PRESET_COLORS.getOrDefault(normalized, normalized);
    }

    public static Set<String> presetNames() {
        return PRESET_COLORS.keySet();
    }

    private static String normalize(String value) {
        // The value must be non-null, since trim is called on it. Hyphens and spaces both map to
        // underscores so that names match the table keys.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (normalized.startsWith("#")) {
            return normalized.substring(1);
        }
        return normalized;
    }

    private static Map<String, String> createPresetColors() {
        Map<String, String> colors = new LinkedHashMap<>();

        colors.put("white", "f9fffe");
        colors.put("light_gray", "9d9d97");
        colors.put("gray", "474f52");
        colors.put("black", "1d1d21");
        colors.put("brown", "835432");
        colors.put("red", "b02e26");
        colors.put("orange", "f9801d");
        colors.put("yellow", "fed83d");
        colors.put("lime", "80c71f");
        colors.put("green", "5e7c16");
        colors.put("cyan", "169c9c");
        colors.put("light_blue", "3ab3da");
        colors.put("blue", "3c44aa");
        colors.put("purple", "8932b8");
        colors.put("magenta", "c74ebd");
        colors.put("pink", "f38baa");

        colors.put("iron", "c4c4c4");
        colors.put("steel", "6f7b84");
        colors.put("silver", "cfd6e3");
        colors.put("gold", "f9c63d");
        colors.put("copper", "c46c44");
        colors.put("bronze", "b27a3f");
        colors.put("netherite", "443a3b");
        colors.put("obsidian", "342d4b");
        colors.put("diamond", "5ce6e6");
        colors.put("emerald", "17dd62");
        colors.put("lapis", "2546ad");
        colors.put("redstone", "b51212");
        colors.put("amethyst", "9a5cc6");
        colors.put("quartz", "e9ecec");
        colors.put("prismarine", "64c7b8");
        colors.put("warden", "2f6f6c");
        colors.put("echo", "3db7c4");
        return colors;
    }
}
