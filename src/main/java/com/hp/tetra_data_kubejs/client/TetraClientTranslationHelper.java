/*
 * Resolves translations registered by scripts for the client. A key is looked up under the current
 * client language first, then under DEFAULT_LANGUAGE, and translate formats the text it finds with
 * the given arguments.
 */
package com.hp.tetra_data_kubejs.client;

import com.hp.tetra_data_kubejs.data.TetraDataUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class TetraClientTranslationHelper {

    private TetraClientTranslationHelper() {
    }

    public static boolean hasCustomTranslation(String key) {
        return resolveRaw(key) != null;
    }

    /**
     * Returns null when neither language has an entry, so callers can tell "not handled" apart
     * from real text. With arguments, "Hits %s" and ["3"] give "Hits 3", and a format error
     * returns the raw text unformatted.
     */
    public static String translate(String key, Object[] args) {
        String raw = resolveRaw(key);
        if (raw == null) {
            return null;
        }

        if (args == null || args.length == 0) {
            return raw;
        }

        try {
            return String.format(Locale.ROOT, raw, args);
        } catch (IllegalFormatException exception) {
            return raw;
        }
    }

    private static String resolveRaw(String key) {
        String currentLanguage = currentLanguage();
        String translated = TetraScriptRegistry.findTranslation(currentLanguage, key);
        if (translated != null) {
            return translated;
        }

        // Fall back to zh_cn when the current language has no entry
        if (!TetraDataUtil.DEFAULT_LANGUAGE.equals(currentLanguage)) {
            return TetraScriptRegistry.findTranslation(TetraDataUtil.DEFAULT_LANGUAGE, key);
        }

        return null;
    }

    private static String currentLanguage() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null anywhere in this chain, such as before the client is set up, gives
        // DEFAULT_LANGUAGE instead of an exception.
        if (minecraft == null || minecraft.m_91102_() == null || minecraft.m_91102_().m_264236_() == null) {
            return TetraDataUtil.DEFAULT_LANGUAGE;
        }
        return minecraft.m_91102_().m_264236_();
    }
}
