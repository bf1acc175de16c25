/*
 * Holds the fixed names used for Tetra data under the "tetra" namespace, plus helpers that turn
 * user-supplied keys into resource ids and translation keys. The completion sets join fixed lists
 * with keys read from the running game's registries, and fall back to the fixed lists when a
 * registry read throws. Every translation-key helper first passes its key through normalizeKey or
 * normalizeVariantKey. Because of that, a leading "tetra:", backslashes and stray slashes are
 * accepted, and an empty key fails with IllegalArgumentException. readJson loads an existing
 * resource and returns null instead of throwing.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;

import se.mickelus.tetra.effect.ItemEffect;
import se.mickelus.tetra.module.ItemModule;
import se.mickelus.tetra.module.ModuleRegistry;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class TetraDataUtil {
    public static final String TETRA_NAMESPACE = "tetra";
    public static final String DEFAULT_LANGUAGE = "zh_cn";
    /**
     * Directory names under the tetra namespace; all are lowercase, which is the form
     * normalizeDirectory returns.
     */
    public static final List<String> ALL_DIRECTORIES = List.of(
            "tiers",
            "tweaks",
            "materials",
            "improvements",
            "modules",
            "repairs",
            "enchantments",
            "synergies",
            "replacements",
            "schematics",
            "crafting_effects",
            "actions",
            "destabilization",
            "unlocks",
            "archetypes",
            "item_effects"
    );
    /**
     * Subset of ALL_DIRECTORIES offered for completion; these four names are also the only
     * directories TetraGeneratedJsonExporter writes.
     */
    public static final List<String> COMPLETION_DIRECTORIES = List.of(
            "materials",
            "modules",
            "improvements",
            "schematics"
    );
    /**
     * Fixed effect keys; baseKnownEffectKeys adds the keys read at runtime to these, so these stay
     * offered even when the runtime read fails.
     */
    public static final List<String> MATERIAL_EFFECT_KEYS = List.of(
            "workable",
            "unstable",
            "howling",
            "bleeding",
            "backstab",
            "armorPenetration",
            "crushing",
            "skewering",
            "sweeping",
            "truesweep",
            "strikingAxe",
            "strikingPickaxe",
            "strikingCut",
            "strikingShovel",
            "strikingHoe",
            "sweepingStrike",
            "sweepingFocus",
            "planarSweep",
            "extraction",
            "unboundExtraction",
            "extractionMedialLimit",
            "extractionLateralLimit",
            "extractionAxialLimit",
            "extractionAxialAmplify",
            "extractionPlanarAmplify",
            "unbreaking",
            "blocking",
            "blockingReflect",
            "bashing",
            "ricochet",
            "piercing",
            "piercingHarvest",
            "jab",
            "counterweight",
            "quickStrike",
            "softStrike",
            "severing",
            "stun",
            "abilityDefensive",
            "abilityOvercharge",
            "abilityMomentum",
            "abilityCombo",
            "abilityRevenge",
            "abilityOverextend",
            "abilityExhilaration",
            "abilitySpeed",
            "abilityEcho",
            "execute",
            "lunge",
            "slam",
            "puncture",
            "pry",
            "overpower",
            "reap",
            "denailing",
            "fierySelf",
            "enderReverb",
            "sculkTaint",
            "haunted",
            "stabilizing",
            "criticalStrike",
            "intuit",
            "earthbind",
            "reaching",
            "janking",
            "throwable",
            "shieldbreaker",
            "booster",
            "quickSlot",
            "storageSlot",
            "potionSlot",
            "quiverSlot",
            "quickAccess",
            "cellSocket",
            "suspendSelf",
            "releaseLatch",
            "flow",
            "overbowed",
            "multishot",
            "ammoCapacity",
            "zoom",
            "spread",
            "focus",
            "focusEcho",
            "velocity",
            "suspend",
            "rangeCritical",
            "sweeperRange",
            "sweeperHorizontalSpread",
            "sweeperVerticalSpread",
            "percussionScanner"
    );
    /**
     * Fixed attribute names that mix short forms with no namespace and "tetra:" forms;
     * baseKnownAttributeKeys adds registry entries on top of them.
     */
    public static final List<String> ATTRIBUTE_KEYS = List.of(
            "generic.max_health",
            "generic.follow_range",
            "generic.knockback_resistance",
            "generic.movement_speed",
            "generic.flying_speed",
            "generic.attack_damage",
            "generic.attack_speed",
            "generic.armor",
            "generic.armor_toughness",
            "generic.attack_knockback",
            "generic.luck",
            "tetra:draw_strength",
            "tetra:draw_speed",
            "tetra:ability_cooldown",
            "tetra:ability_damage"
    );
    /**
     * Accepted category prefixes for material keys; isMaterialKey tests everything before the last
     * slash, so "metal/iron" matches through "metal".
     */
    public static final Set<String> MATERIAL_CATEGORIES = Set.of(
            "wood",
            "metal",
            "bone",
            "rod",
            "stone",
            "gem",
            "fibre",
            "fabric",
            "wool",
            "skin",
            "scale",
            "misc",
            "socket"
    );

    private TetraDataUtil() {}

    /**
     * Builds a new sorted set on each call, so callers may change it freely; a key found in both
     * the fixed list and at runtime appears once.
     */
    public static SortedSet<String> baseKnownEffectKeys() {
        SortedSet<String> keys = new TreeSet<>(MATERIAL_EFFECT_KEYS);
        keys.addAll(runtimeEffectKeys());
        return keys;
    }

    public static SortedSet<String> baseKnownAttributeKeys() {
        SortedSet<String> keys = new TreeSet<>(ATTRIBUTE_KEYS);
        // Any exception from the registry is logged at debug level, and the fixed keys gathered so
        // far are still returned.
        try {
            for (ResourceLocation registryKey : ForgeRegistries.ATTRIBUTES.getKeys()) {
                // For keys whose m_135827_() is "minecraft", the m_135815_() value is added as
                // well, so two forms are offered; every key also adds its toString() form.
                if ("minecraft".equals(registryKey.m_135827_())) {
                    keys.add(registryKey.m_135815_());
                }
                keys.add(registryKey.toString());
            }
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.debug("Failed to read attribute registry for completions", exception);
        }
        return keys;
    }

    /**
     * Collects distinct slot names from every module in Tetra's ModuleRegistry; returns an empty
     * set when the registry instance is null or reading it throws.
     */
    public static SortedSet<String> baseKnownSlotKeys() {
        SortedSet<String> keys = new TreeSet<>();
        try {
            ModuleRegistry registry = ModuleRegistry.instance;
            if (registry != null) {
                for (ItemModule module : registry.getAllModules()) {
                    // Null modules and blank slots are skipped, and slots are trimmed, so " main"
                    // and "main" become one entry.
                    String slot = module == null ? null : module.getSlot();
                    if (slot != null && !slot.trim().isEmpty()) {
                        keys.add(slot.trim());
                    }
                }
            }
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.debug("Failed to read Tetra ModuleRegistry slots for completions", exception);
        }
        return keys;
    }

    /**
     * Trims, turns backslashes into slashes, strips leading and trailing slashes and lowercases;
     * "/Materials/" becomes "materials". Throws when nothing is left.
     */
    public static String normalizeDirectory(String directory) {
        String normalized = stripSlashes(directory).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Tetra directory can't be empty");
        }
        return normalized;
    }

    /**
     * Unlike normalizeDirectory, case is kept, so an uppercase key reaches the ResourceLocation
     * check and throws there; "tetra:/metal/iron/" becomes "metal/iron". Only a leading "tetra:"
     * is removed, so another namespace keeps its colon, which the path check rejects.
     */
    public static String normalizeKey(String key) {
        String normalized = key.trim().replace('\\', '/');
        if (normalized.startsWith(TETRA_NAMESPACE + ":")) {
            normalized = normalized.substring(TETRA_NAMESPACE.length() + 1);
        }
        normalized = stripSlashes(normalized);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Tetra key can't be empty");
        }
        // Validates the key; throws for characters not allowed in a resource path
        new ResourceLocation(TETRA_NAMESPACE, normalized);
        return normalized;
    }

    /**
     * Looser than normalizeKey: trailing slashes are kept, repeated slashes collapse, and no
     * resource-path check runs, so case passes through. For example, "tetra:sword//blade/" gives
     * "sword/blade/".
     */
    public static String normalizeVariantKey(String key) {
        String normalized = key.trim().replace('\\', '/');
        if (normalized.startsWith(TETRA_NAMESPACE + ":")) {
            normalized = normalized.substring(TETRA_NAMESPACE.length() + 1);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        // A loop is needed because a single replace turns "///" into "//".
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Tetra variant key can't be empty");
        }
        return normalized;
    }

    /**
     * Applies the variant rules, then ensures the key ends in exactly one slash; "sword/blade"
     * becomes "sword/blade/".
     */
    public static String normalizeFolderKey(String key) {
        String normalized = normalizeVariantKey(key);
        return normalized.endsWith("/") ? normalized : normalized + "/";
    }

    /**
     * Builds the file id: ("Materials", "tetra:metal/iron") gives tetra:materials/metal/iron.json.
     * Either argument can throw through its normalizer.
     */
    public static ResourceLocation dataId(String directory, String key) {
        return new ResourceLocation(TETRA_NAMESPACE, normalizeDirectory(directory) + "/" + normalizeKey(key) + ".json");
    }

    /**
     * Reverses the path part of dataId: "materials/metal/iron.json" with directory "materials"
     * gives "metal/iron". The path itself is not normalized, so it must already be lowercase and
     * use forward slashes.
     */
    public static String extractKeyFromPath(String directory, String path) {
        String normalizedDirectory = normalizeDirectory(directory);
        String prefix = normalizedDirectory + "/";
        if (!path.startsWith(prefix) || !path.endsWith(".json")) {
            throw new IllegalArgumentException("Path " + path + " is not a tetra " + normalizedDirectory + " json");
        }
        return path.substring(prefix.length(), path.length() - ".json".length());
    }

    /**
     * Returns null for a null manager, a missing resource, or any read or parse failure, and only
     * the last case is logged as a warning; callers get null rather than an exception.
     */
    public static JsonElement readJson(ResourceManager resourceManager, ResourceLocation resourceId) {
        if (resourceManager == null) {
            return null;
        }
        Optional<Resource> optional = resourceManager.m_213713_(resourceId);
        if (optional.isEmpty()) {
            return null;
        }
        try (Reader reader = optional.get().m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.warn("Failed to read tetra json {} for scripted merge", resourceId, exception);
            return null;
        }
    }

    /**
     * Uses only the last path segment, so "metal/iron" gives "tetra.material.iron", and materials
     * in different categories with the same last segment share one translation key.
     */
    public static String materialNameKey(String key) {
        return "tetra.material." + materialKeySuffix(key);
    }

    public static String materialPrefixKey(String key) {
        return "tetra.material." + materialKeySuffix(key) + ".prefix";
    }

    /**
     * Returns the whole normalized key when it has no slash.
     */
    public static String materialKeySuffix(String key) {
        String normalized = normalizeKey(key);
        int separatorIndex = normalized.lastIndexOf('/');
        return separatorIndex >= 0 ? normalized.substring(separatorIndex + 1) : normalized;
    }

    /**
     * Returns "" when the key has no slash; no entry in MATERIAL_CATEGORIES is empty, so such keys
     * never count as material keys. An invalid key throws through normalizeKey.
     */
    public static String materialCategory(String key) {
        String normalized = normalizeKey(key);
        int separatorIndex = normalized.lastIndexOf('/');
        return separatorIndex >= 0 ? normalized.substring(0, separatorIndex) : "";
    }

    public static boolean isMaterialKey(String key) {
        return MATERIAL_CATEGORIES.contains(materialCategory(key));
    }

    /**
     * Variant keys keep a trailing slash, so "sword/blade/" gives "tetra.variant.sword/blade/".
     */
    public static String variantNameKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key);
    }

    public static String variantPrefixKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".prefix";
    }

    public static String variantItemNameKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".item_name";
    }

    public static String variantDescriptionKey(String key) {
        return "tetra.variant." + normalizeVariantKey(key) + ".description";
    }

    /**
     * Returns null both for null input and for any element that is not an object, including
     * JsonNull.
     */
    public static JsonObject jsonObject(JsonElement json) {
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
    }

    /**
     * Returns null when json is null, the key is missing, or the value is not an array.
     */
    public static JsonArray jsonArray(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Module keys keep the full normalized path, so "sword/blade" gives
     * "tetra.module.sword/blade.name".
     */
    public static String moduleNameKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".name";
    }

    public static String moduleMaterialNameKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".material_name";
    }

    public static String moduleItemNameKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".item_name";
    }

    public static String moduleDescriptionKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".description";
    }

    public static String modulePrefixKey(String key) {
        return "tetra.module." + normalizeKey(key) + ".prefix";
    }

    public static String improvementNameKey(String key) {
        return "tetra.improvement." + normalizeKey(key) + ".name";
    }

    public static String improvementDescriptionKey(String key) {
        return "tetra.improvement." + normalizeKey(key) + ".description";
    }

    /**
     * Schematic keys use a slash-separated "tetra/schematic/" prefix rather than the dotted form
     * used for modules and improvements.
     */
    public static String schematicNameKey(String key) {
        return "tetra/schematic/" + normalizeKey(key) + ".name";
    }

    public static String schematicDescriptionKey(String key) {
        return "tetra/schematic/" + normalizeKey(key) + ".description";
    }

    /**
     * Slots count from 1: ("sword", 2) gives "tetra/schematic/sword.slot2". A zero or negative
     * number throws before the key is normalized.
     */
    public static String schematicSlotKey(String key, int slotNumber) {
        if (slotNumber < 1) {
            throw new IllegalArgumentException("Schematic slot number must be 1 or greater");
        }
        return "tetra/schematic/" + normalizeKey(key) + ".slot" + slotNumber;
    }

    /**
     * Shared by normalizeDirectory and normalizeKey; unlike normalizeVariantKey, it removes
     * trailing slashes but leaves an inner "//" as it is.
     */
    private static String stripSlashes(String value) {
        String normalized = value.trim().replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    // Reads Tetra's private effect registry reflectively to offer every registered effect key
    private static Set<String> runtimeEffectKeys() {
        // field.get(null) reads a static field. A missing, inaccessible or non-static field
        // throws, which is logged at debug level and yields an empty set.
        try {
            Field field = ItemEffect.class.getDeclaredField("effectMap");
            field.setAccessible(true);
            Object value = field.get(null);
            // A value that is not a Map falls through to the empty set; keys that are not strings,
            // or are blank, are skipped.
            if (value instanceof Map<?, ?> effectMap) {
                SortedSet<String> keys = new TreeSet<>();
                for (Object rawKey : effectMap.keySet()) {
                    if (rawKey instanceof String key && !key.isBlank()) {
                        keys.add(key);
                    }
                }
                return keys;
            }
        } catch (Exception exception) {
            TetraDataKubejs.LOGGER.debug("Failed to read Tetra ItemEffect effectMap for completions", exception);
        }
        return Set.of();
    }
}
