/*
 * Holds Tetra data entries and translations registered by scripts and turns them into injected
 * data, language assets and typings. Startup scripts write straight into the startup state. Server
 * scripts write into a staging state, which replaces the active server state only when
 * commitServerStaging runs, so the expected order is beginServerStaging, then entry and
 * translation calls with SERVER_STAGING, then commitServerStaging. Every read merges startup
 * content first and active server content on top. refreshKnownKeys rescans loaded tetra resources
 * into static known-key sets that feed typings and the rewriting of material improvement aliases.
 * A lazily built merged translation map is dropped whenever stored entries or translations change.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TetraScriptRegistry {
    /**
     * Only the two writable states are exposed, so callers can never edit the active server state
     * directly; it changes only through commitServerStaging.
     */
    public enum Scope {
        STARTUP,
        SERVER_STAGING
    }

    /**
     * Each state owns its own entries, translations and debug flag. Reads combine STARTUP and
     * SERVER_ACTIVE, while SERVER_STAGING stays invisible until it is committed.
     */
    private static final RegistryState STARTUP = new RegistryState();
    private static final RegistryState SERVER_ACTIVE = new RegistryState();
    private static final RegistryState SERVER_STAGING = new RegistryState();
    /**
     * Holds one set for each completion directory from the start, so lookups by those directories
     * never return null; refreshKnownKeys refills it from resources.
     */
    private static final Map<String, SortedSet<String>> KNOWN_KEYS = createKnownKeysMap();
    /**
     * These static sets hold only what the last resource scan found; the snapshot methods add keys
     * from scripted entries on top when they are read.
     */
    private static final SortedSet<String> KNOWN_EFFECT_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_ATTRIBUTE_KEYS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MODULE_VARIANT_KEYS = new TreeSet<>();
    private static final Map<String, SortedSet<String>> KNOWN_MODULE_VARIANTS_BY_MODULE = new LinkedHashMap<>();
    private static final SortedSet<String> KNOWN_IMPROVEMENT_GROUPS = new TreeSet<>();
    private static final SortedSet<String> KNOWN_MATERIAL_IMPROVEMENT_KEYS = new TreeSet<>();
    /**
     * Maps the path-derived key of an improvement file to its single data key. It is filled only
     * for files whose JSON yields exactly one key.
     */
    private static final Map<String, String> IMPROVEMENT_PATH_KEY_ALIASES = new LinkedHashMap<>();
    /**
     * Merged translations, built lazily; null means stale, and cachedTranslations rebuilds it on
     * the next read.
     */
    private static Map<String, LinkedHashMap<String, String>> TRANSLATION_CACHE = null;

    private TetraScriptRegistry() {
    }

    /**
     * Drops every startup entry and translation, the startup debug flag, and the cached
     * translations built from them.
     */
    public static synchronized void clearStartup() {
        STARTUP.clear();
        invalidateCaches();
    }

    /**
     * Only staging is cleared, so the cache needs no reset: cached translations never read
     * staging.
     */
    public static synchronized void beginServerStaging() {
        SERVER_STAGING.clear();
    }

    /**
     * copyFrom clears the active state first, so anything absent from staging disappears from
     * active. The cache is reset because active translations feed it.
     */
    public static synchronized void commitServerStaging() {
        SERVER_ACTIVE.copyFrom(SERVER_STAGING);
        invalidateCaches();
    }

    /**
     * Returns the live entry stored in the chosen state, creating it on first use, so callers edit
     * it in place. The cache is reset before the entry is handed out.
     */
    public static synchronized ScriptedTetraEntry entry(Scope scope, String directory, String key) {
        invalidateCaches();
        return state(scope).entry(directory, key);
    }

    /**
     * A later call for the same language and key overwrites the earlier value.
     */
    public static synchronized void addTranslation(Scope scope, String language, String fullKey, String value) {
        state(scope).addTranslation(language, fullKey, value);
        invalidateCaches();
    }

    public static synchronized void remapTranslation(Scope scope, String oldFullKey, String newFullKey) {
        state(scope).remapTranslation(oldFullKey, newFullKey);
        invalidateCaches();
    }

    /**
     * Looks only in the given state, not in the merged view, so a startup translation is not seen
     * when asking SERVER_STAGING.
     */
    public static synchronized boolean hasTranslation(Scope scope, String language, String fullKey) {
        return state(scope).hasTranslation(language, fullKey);
    }

    public static synchronized void setDebugOutput(Scope scope, boolean enabled) {
        state(scope).setDebugOutput(enabled);
    }

    /**
     * Reads the merged view, where active server values override startup ones, and returns null
     * for an unknown language or key. Example: the language " EN_US " is looked up as "en_us".
     */
    public static synchronized String findTranslation(String language, String fullKey) {
        String normalizedLanguage = normalizeLanguage(language);
        LinkedHashMap<String, String> translations = cachedTranslations().get(normalizedLanguage);
        return translations == null ? null : translations.get(fullKey);
    }

    /**
     * Known keys are refreshed first because the material alias rewrite reads the scanned aliases.
     * The exporter gets the whole snapshot before any single entry is written. Then, for each
     * merged entry, the JSON is built and rewritten for its directory, then added to the virtual
     * pack under the entry's resource id and passed to the exporter.
     */
    public static void inject(VirtualKubeJSDataPack pack, ResourceManager resourceManager) {
        refreshKnownKeys(resourceManager);
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        TetraGeneratedJsonExporter.prepareExports(entries);
        boolean debugOutput = isDebugOutputEnabled();
        for (ScriptedTetraEntry entry : entries) {
            JsonElement json = entry.createInjectedData(resourceManager);
            // Only these three directories get a rewrite; entries from other directories pass
            // through unchanged.
            if ("materials".equals(entry.getDirectory())) {
                json = normalizeMaterialImprovementAliases(json);
            } else if ("modules".equals(entry.getDirectory())) {
                json = normalizeMultiModuleSlotSuffixes(json);
            } else if ("improvements".equals(entry.getDirectory())) {
                json = normalizeImprovementLevelBases(json);
            }
            // A null or JSON-null result means the entry adds nothing to the pack or the exporter.
            if (json == null || json.isJsonNull()) {
                continue;
            }
            if (debugOutput) {
                TetraDataKubejs.LOGGER.info(
                        "[tetra_data_kubejs] inject {} -> {} {}",
                        entry.getDirectory(),
                        entry.getResourceId(),
                        JsonIO.toString(json)
                );
            }
            pack.addData(entry.getResourceId(), JsonIO.toString(json));
            TetraGeneratedJsonExporter.writeEntry(entry, json);
        }
    }

    /**
     * Emits one language JSON for each merged language, under the tetra namespace at lang/ plus
     * the language name, holding every key and value for that language.
     */
    public static void generateAssetJsons(AssetJsonGenerator generator) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : cachedTranslations().entrySet()) {
            JsonObject json = new JsonObject();
            entry.getValue().forEach(json::addProperty);
            generator.json(new ResourceLocation(TetraDataUtil.TETRA_NAMESPACE, "lang/" + entry.getKey()), json);
        }
    }

    /**
     * Each snapshot takes the lock on its own. The snapshot methods mix keys from scripted entries
     * into the scanned sets, so the typings cover both loaded resources and script-defined
     * entries.
     */
    public static void updateTypings() {
        Collection<ScriptedTetraEntry> entries = snapshotEntries();
        Map<String, SortedSet<String>> knownKeysByDirectory = snapshotKnownKeys();
        SortedSet<String> knownEffectKeys = snapshotKnownEffectKeys();
        SortedSet<String> knownAttributeKeys = snapshotKnownAttributeKeys();
        SortedSet<String> knownModuleVariantKeys = snapshotKnownModuleVariantKeys();
        Map<String, SortedSet<String>> knownModuleVariantsByModule = snapshotKnownModuleVariantsByModule();
        SortedSet<String> knownImprovementGroups = snapshotKnownImprovementGroups();
        SortedSet<String> knownSlotKeys = snapshotKnownSlotKeys();
        SortedSet<String> knownMaterialImprovementKeys = snapshotKnownMaterialImprovementKeys();
        TetraTypingsGenerator.write(
                entries,
                knownKeysByDirectory,
                knownEffectKeys,
                knownAttributeKeys,
                knownModuleVariantKeys,
                knownModuleVariantsByModule,
                knownImprovementGroups,
                knownSlotKeys,
                knownMaterialImprovementKeys
        );
    }

    /**
     * With a null manager, the results of the previous scan are reused.
     */
    public static void updateTypings(ResourceManager resourceManager) {
        if (resourceManager != null) {
            refreshKnownKeys(resourceManager);
        }
        updateTypings();
    }

    // Startup entries first, then active server entries merged on top.
    private static synchronized Collection<ScriptedTetraEntry> snapshotEntries() {
        // The map is keyed by registry key, so a server entry with the same directory and key is
        // merged into the startup one rather than listed twice. Each result is wrapped in a new
        // ScriptedTetraEntry, so the returned objects are not the merge map's own.
        Map<String, ScriptedTetraEntry> merged = new LinkedHashMap<>();
        mergeEntriesInto(merged, STARTUP.entries);
        mergeEntriesInto(merged, SERVER_ACTIVE.entries);
        List<ScriptedTetraEntry> snapshot = new ArrayList<>(merged.size());
        merged.values().forEach(entry -> snapshot.add(new ScriptedTetraEntry(entry)));
        return snapshot;
    }

    /**
     * Per language, putAll lets active server translations replace startup ones that share a key.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> snapshotTranslations() {
        Map<String, LinkedHashMap<String, String>> snapshot = new LinkedHashMap<>();
        mergeTranslationsInto(snapshot, STARTUP.translations);
        mergeTranslationsInto(snapshot, SERVER_ACTIVE.translations);
        return snapshot;
    }

    /**
     * Builds fresh sets so the caller cannot change KNOWN_KEYS. This relies on KNOWN_KEYS having
     * the directory keys of createKnownKeysMap, which refreshKnownKeys keeps.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownKeys() {
        Map<String, SortedSet<String>> snapshot = createKnownKeysMap();
        for (Map.Entry<String, SortedSet<String>> entry : KNOWN_KEYS.entrySet()) {
            snapshot.get(entry.getKey()).addAll(entry.getValue());
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownEffectKeys() {
        // Starts from the base set, adds the last resource scan, then adds effect keys found
        // anywhere in each merged scripted entry.
        SortedSet<String> snapshot = TetraDataUtil.baseKnownEffectKeys();
        snapshot.addAll(KNOWN_EFFECT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectEffectKeys(entry, snapshot);
        }
        return snapshot;
    }

    private static synchronized SortedSet<String> snapshotKnownAttributeKeys() {
        SortedSet<String> snapshot = TetraDataUtil.baseKnownAttributeKeys();
        snapshot.addAll(KNOWN_ATTRIBUTE_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            collectAttributeKeys(entry, snapshot);
        }
        return snapshot;
    }

    /**
     * Slot keys come only from the base set; neither resources nor entries add to it.
     */
    private static synchronized SortedSet<String> snapshotKnownSlotKeys() {
        return TetraDataUtil.baseKnownSlotKeys();
    }

    /**
     * Adds the variant keys of scripted modules entries, normalized by normalizeVariantKey, to
     * those found by the resource scan.
     */
    private static synchronized SortedSet<String> snapshotKnownModuleVariantKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MODULE_VARIANT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"modules".equals(entry.getDirectory())) {
                continue;
            }
            collectModuleVariantKeys(entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Copies each set so the caller's changes do not reach the static map. A scripted modules
     * entry adds to the set under its own normalized key, or creates that set.
     */
    private static synchronized Map<String, SortedSet<String>> snapshotKnownModuleVariantsByModule() {
        Map<String, SortedSet<String>> snapshot = new LinkedHashMap<>();
        KNOWN_MODULE_VARIANTS_BY_MODULE.forEach((moduleKey, variants) -> snapshot.put(moduleKey, new TreeSet<>(variants)));

        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"modules".equals(entry.getDirectory())) {
                continue;
            }
            collectModuleVariantKeys(entry.getKey(), entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Adds the normalized top-level key values of scripted improvements entries to those found by
     * the resource scan.
     */
    private static synchronized SortedSet<String> snapshotKnownMaterialImprovementKeys() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_MATERIAL_IMPROVEMENT_KEYS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            collectImprovementDataKeys(entry.getData(), snapshot);
        }
        return snapshot;
    }

    /**
     * Adds the trimmed group strings of scripted improvements entries to the scanned groups.
     */
    private static synchronized SortedSet<String> snapshotKnownImprovementGroups() {
        SortedSet<String> snapshot = new TreeSet<>(KNOWN_IMPROVEMENT_GROUPS);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            collectImprovementGroups(entry.getData(), snapshot);
        }
        return snapshot;
    }

    // Rescans the tetra namespace of the loaded resources and replaces all known-key caches.
    private static synchronized void refreshKnownKeys(ResourceManager resourceManager) {
        // A null manager leaves every cache as it was.
        if (resourceManager == null) {
            return;
        }

        // Everything is gathered into locals first and swapped in only at the end, so an exception
        // while reading a resource leaves the previous sets untouched.
        Map<String, SortedSet<String>> refreshed = createKnownKeysMap();
        SortedSet<String> refreshedEffectKeys = TetraDataUtil.baseKnownEffectKeys();
        SortedSet<String> refreshedAttributeKeys = TetraDataUtil.baseKnownAttributeKeys();
        SortedSet<String> refreshedModuleVariantKeys = new TreeSet<>();
        Map<String, SortedSet<String>> refreshedModuleVariantsByModule = new LinkedHashMap<>();
        SortedSet<String> refreshedImprovementGroups = new TreeSet<>();
        SortedSet<String> refreshedMaterialImprovementKeys = new TreeSet<>();
        Map<String, String> refreshedImprovementAliases = new LinkedHashMap<>();
        // The first pass records only keys derived from resource paths. refreshed.get(directory)
        // is never null here because refreshed was built from the same COMPLETION_DIRECTORIES.
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            resourceManager.m_214159_(
                            directory,
                            location -> TetraDataUtil.TETRA_NAMESPACE.equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
                    ).keySet().stream()
                    .map(ResourceLocation::m_135815_)
                    .map(path -> TetraDataUtil.extractKeyFromPath(directory, path))
                    .forEach(refreshed.get(directory)::add);
        }
        // The second pass reads the JSON of every matching file in all directories and feeds it to
        // the effect, attribute, variant, group and improvement-key collectors.
        for (String directory : TetraDataUtil.ALL_DIRECTORIES) {
            resourceManager.m_214159_(
                            directory,
                            location -> TetraDataUtil.TETRA_NAMESPACE.equals(location.m_135827_()) && location.m_135815_().endsWith(".json")
                    ).keySet()
                    .forEach(location -> {
                        JsonElement json = TetraDataUtil.readJson(resourceManager, location);
                        collectEffectKeys(directory, json, refreshedEffectKeys);
                        collectAttributeKeys(directory, json, refreshedAttributeKeys);
                        if ("modules".equals(directory)) {
                            collectModuleVariantKeys(json, refreshedModuleVariantKeys);
                            collectModuleVariantKeys(
                                    TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()),
                                    json,
                                    refreshedModuleVariantsByModule
                            );
                        }
                        if ("improvements".equals(directory)) {
                            SortedSet<String> keys = extractImprovementDataKeys(json);
                            refreshedMaterialImprovementKeys.addAll(keys);
                            collectImprovementGroups(json, refreshedImprovementGroups);
                            // An alias is recorded only when the file yields exactly one data key.
                            // A file with no key or with several keys gets no alias, so material
                            // improvement keys naming it stay unchanged.
                            if (keys.size() == 1) {
                                refreshedImprovementAliases.put(
                                        TetraDataUtil.extractKeyFromPath(directory, location.m_135815_()),
                                        keys.first()
                                );
                            }
                        }
                    });
        }
        // The static collections are cleared and refilled, not reassigned, because they are final.
        KNOWN_KEYS.clear();
        KNOWN_KEYS.putAll(refreshed);
        KNOWN_EFFECT_KEYS.clear();
        KNOWN_EFFECT_KEYS.addAll(refreshedEffectKeys);
        KNOWN_ATTRIBUTE_KEYS.clear();
        KNOWN_ATTRIBUTE_KEYS.addAll(refreshedAttributeKeys);
        KNOWN_MODULE_VARIANT_KEYS.clear();
        KNOWN_MODULE_VARIANT_KEYS.addAll(refreshedModuleVariantKeys);
        KNOWN_MODULE_VARIANTS_BY_MODULE.clear();
        refreshedModuleVariantsByModule.forEach((moduleKey, variants) -> KNOWN_MODULE_VARIANTS_BY_MODULE.put(moduleKey, new TreeSet<>(variants)));
        KNOWN_IMPROVEMENT_GROUPS.clear();
        KNOWN_IMPROVEMENT_GROUPS.addAll(refreshedImprovementGroups);
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.clear();
        KNOWN_MATERIAL_IMPROVEMENT_KEYS.addAll(refreshedMaterialImprovementKeys);
        IMPROVEMENT_PATH_KEY_ALIASES.clear();
        IMPROVEMENT_PATH_KEY_ALIASES.putAll(refreshedImprovementAliases);
    }

    /**
     * SERVER_ACTIVE has no scope, so callers can only reach the startup or staging state.
     */
    private static RegistryState state(Scope scope) {
        return switch (scope) {
            case STARTUP -> STARTUP;
            case SERVER_STAGING -> SERVER_STAGING;
        };
    }

    /**
     * Null maps to DEFAULT_LANGUAGE. Other values are trimmed and lower-cased with the root
     * locale, so the result does not depend on the system locale.
     */
    private static String normalizeLanguage(String language) {
        return language == null ? TetraDataUtil.DEFAULT_LANGUAGE : language.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * One empty sorted set for each completion directory, in the order of the directory list.
     */
    private static Map<String, SortedSet<String>> createKnownKeysMap() {
        Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
        for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
            keysByDirectory.put(directory, new TreeSet<>());
        }
        return keysByDirectory;
    }

    /**
     * A key new to target gets a new ScriptedTetraEntry built from the source entry. An existing
     * entry has the source data merged into it and takes on the merge-existing flag, which this
     * method can turn on but never off.
     */
    private static void mergeEntriesInto(
            Map<String, ScriptedTetraEntry> target,
            Map<String, ScriptedTetraEntry> source
    ) {
        for (Map.Entry<String, ScriptedTetraEntry> sourceEntry : source.entrySet()) {
            ScriptedTetraEntry existing = target.get(sourceEntry.getKey());
            if (existing == null) {
                target.put(sourceEntry.getKey(), new ScriptedTetraEntry(sourceEntry.getValue()));
                continue;
            }
            if (sourceEntry.getValue().getData() != null) {
                existing.merge(sourceEntry.getValue().getData());
            }
            if (sourceEntry.getValue().shouldMergeExisting()) {
                existing.setMergeExisting(true);
            }
        }
    }

    /**
     * putAll lets source values replace target values for the same language and key.
     */
    private static void mergeTranslationsInto(
            Map<String, LinkedHashMap<String, String>> target,
            Map<String, LinkedHashMap<String, String>> source
    ) {
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>()).putAll(entry.getValue());
        }
    }

    // Rewrites improvement keys in a material to their data keys; duplicate numeric levels keep the highest.
    private static synchronized JsonElement normalizeMaterialImprovementAliases(JsonElement json) {
        // Returns the input untouched when it is not an object or has no non-empty improvements
        // object.
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        JsonObject improvements = jsonObject == null ? null : TetraDataUtil.jsonObject(jsonObject.get("improvements"));
        if (jsonObject == null || improvements == null || improvements.size() == 0) {
            return json;
        }

        // Aliases combine the scanned resources with scripted improvements entries, and the
        // scripted entries win.
        Map<String, String> aliases = snapshotImprovementPathAliases();
        JsonObject normalized = new JsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : improvements.entrySet()) {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            String resolvedKey = aliases.getOrDefault(normalizedKey, normalizedKey);
            // changed tracks only alias substitutions. If normalizing alone alters a key, or
            // duplicates collapse without any alias, the original JSON is returned as given.
            changed |= !resolvedKey.equals(normalizedKey);

            JsonElement existing = normalized.get(resolvedKey);
            JsonElement value = entry.getValue();
            // Example, with keys already in normalized form: given alias a to b and improvements
            // {a: 2, b: 5}, a is stored as b = 2, then b = 5 meets a number and keeps max(2, 5) =
            // 5. If either value is not a number, the later value replaces the earlier one.
            // getAsInt reads 2.7 as 2 before comparing.
            if (existing != null
                    && existing.isJsonPrimitive()
                    && value.isJsonPrimitive()
                    && existing.getAsJsonPrimitive().isNumber()
                    && value.getAsJsonPrimitive().isNumber()) {
                normalized.addProperty(resolvedKey, Math.max(existing.getAsInt(), value.getAsInt()));
                continue;
            }

            normalized.add(resolvedKey, value.deepCopy());
        }

        if (!changed) {
            return json;
        }
        // The input object keeps its old improvements; the rewritten map goes into a deep copy.
        JsonObject copy = jsonObject.deepCopy();
        copy.add("improvements", normalized);
        return copy;
    }

    /**
     * Built on the first read after an invalidation and reused until the next change.
     */
    private static synchronized Map<String, LinkedHashMap<String, String>> cachedTranslations() {
        if (TRANSLATION_CACHE == null) {
            TRANSLATION_CACHE = snapshotTranslations();
        }
        return TRANSLATION_CACHE;
    }

    /**
     * Not synchronized itself; each caller in this class holds the class lock when calling it.
     */
    private static void invalidateCaches() {
        TRANSLATION_CACHE = null;
    }

    /**
     * Starts from the scanned aliases, then overrides them with scripted improvements entries
     * whose data yields exactly one key, keyed by the entry's normalized key.
     */
    private static synchronized Map<String, String> snapshotImprovementPathAliases() {
        Map<String, String> snapshot = new LinkedHashMap<>(IMPROVEMENT_PATH_KEY_ALIASES);
        for (ScriptedTetraEntry entry : snapshotEntries()) {
            if (!"improvements".equals(entry.getDirectory())) {
                continue;
            }
            SortedSet<String> keys = extractImprovementDataKeys(entry.getData());
            if (keys.size() == 1) {
                snapshot.put(TetraDataUtil.normalizeKey(entry.getKey()), keys.first());
            }
        }
        return snapshot;
    }

    /**
     * An explicit server setting, true or false, overrides startup; with neither set, debug
     * logging is off.
     */
    private static synchronized boolean isDebugOutputEnabled() {
        if (SERVER_ACTIVE.debugOutput != null) {
            return SERVER_ACTIVE.debugOutput;
        }
        if (STARTUP.debugOutput != null) {
            return STARTUP.debugOutput;
        }
        return false;
    }

    // A leading element without "level" acts as a base merged into every following level entry.
    private static JsonElement normalizeImprovementLevelBases(JsonElement json) {
        // Non-arrays, and arrays with zero or one element, are returned unchanged.
        if (json == null || json.isJsonNull() || !json.isJsonArray()) {
            return json;
        }

        JsonArray array = json.getAsJsonArray();
        if (array.size() <= 1) {
            return json;
        }

        JsonObject base = TetraDataUtil.jsonObject(array.get(0));
        // A first element that already has a level is a regular level entry, not a base.
        if (base == null || base.has("level")) {
            return json;
        }

        boolean hasLevelEntries = false;
        JsonArray expanded = new JsonArray();
        // Any later element that is not an object with a level stops the rewrite, and the original
        // array is returned. Otherwise each level object is merged with the base by
        // JsonMergeUtil.merge. The output has one element per level and no standalone base:
        // [{group}, {level 1}, {level 2}] yields two elements.
        for (int i = 1; i < array.size(); i++) {
            JsonObject levelObject = TetraDataUtil.jsonObject(array.get(i));
            if (levelObject == null || !levelObject.has("level")) {
                return json;
            }
            hasLevelEntries = true;
            expanded.add(JsonMergeUtil.merge(base, levelObject).getAsJsonObject());
        }

        return hasLevelEntries ? expanded : json;
    }

    // Pads "slotSuffixes" with empty strings so it is at least as long as "slots".
    private static JsonElement normalizeMultiModuleSlotSuffixes(JsonElement json) {
        // Applies only to objects whose type string is tetra:multi_module or
        // tetra:multi_major_module and that have a non-empty slots array.
        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return json;
        }

        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null || !typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
            return json;
        }

        String type = typeElement.getAsString();
        if (!"tetra:multi_module".equals(type) && !"tetra:multi_major_module".equals(type)) {
            return json;
        }

        JsonArray slots = TetraDataUtil.jsonArray(jsonObject, "slots");
        if (slots == null || slots.size() == 0) {
            return json;
        }

        // A missing slotSuffixes array is created and attached. The input object is changed in
        // place and returned, not copied. Example: 3 slots with ["_a"] becomes ["_a", "", ""]; a
        // suffix array that is already long enough is kept as it is.
        JsonArray slotSuffixes = TetraDataUtil.jsonArray(jsonObject, "slotSuffixes");
        if (slotSuffixes == null) {
            slotSuffixes = new JsonArray();
            jsonObject.add("slotSuffixes", slotSuffixes);
        }

        while (slotSuffixes.size() < slots.size()) {
            slotSuffixes.add("");
        }

        return jsonObject;
    }

    /**
     * These entry overloads read the entry's stored data, not its injected JSON.
     */
    private static void collectEffectKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectEffectKeys(entry.getDirectory(), entry.getData(), target);
    }

    private static void collectAttributeKeys(ScriptedTetraEntry entry, SortedSet<String> target) {
        collectAttributeKeys(entry.getDirectory(), entry.getData(), target);
    }

    /**
     * For item_effects, the top-level effect string, trimmed and non-empty, is also a key. Then
     * every effects object anywhere in the tree adds its keys.
     */
    private static void collectEffectKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if ("item_effects".equals(directory)) {
            JsonObject jsonObject = TetraDataUtil.jsonObject(json);
            JsonElement effectElement = jsonObject == null ? null : jsonObject.get("effect");
            if (effectElement != null && effectElement.isJsonPrimitive()) {
                String effectKey = effectElement.getAsString().trim();
                if (!effectKey.isEmpty()) {
                    target.add(effectKey);
                }
            }
        }

        collectNestedEffectKeys(json, target);
    }

    private static void collectAttributeKeys(String directory, JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        collectNestedAttributeKeys(json, target);
    }

    /**
     * Walks arrays and objects recursively, and primitives end the walk. Keys of an effects object
     * are collected, but its values are not searched further. Example: {variants: [{effects: {x:
     * 1}}]} adds x.
     */
    private static void collectNestedEffectKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedEffectKeys(element, target));
            return;
        }

        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject effectsObject = TetraDataUtil.jsonObject(jsonObject.get("effects"));
        if (effectsObject != null) {
            effectsObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if (!"effects".equals(entry.getKey())) {
                collectNestedEffectKeys(entry.getValue(), target);
            }
        });
    }

    /**
     * Same walk as the effect version, keyed on attributes objects; blank keys are skipped.
     */
    private static void collectNestedAttributeKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectNestedAttributeKeys(element, target));
            return;
        }

        if (!json.isJsonObject()) {
            return;
        }

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject attributesObject = TetraDataUtil.jsonObject(jsonObject.get("attributes"));
        if (attributesObject != null) {
            attributesObject.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .filter(key -> !key.isBlank())
                    .forEach(target::add);
        }

        jsonObject.entrySet().forEach(entry -> {
            if (!"attributes".equals(entry.getKey())) {
                collectNestedAttributeKeys(entry.getValue(), target);
            }
        });
    }

    /**
     * Reads only the top-level variants array. Each variant object with a non-blank string key
     * adds its trimmed form, normalized by normalizeVariantKey; non-object variants and non-string
     * keys are skipped.
     */
    private static void collectModuleVariantKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        variants.forEach(variant -> {
            JsonObject variantObject = TetraDataUtil.jsonObject(variant);
            if (variantObject == null) {
                return;
            }
            JsonElement keyElement = variantObject.get("key");
            if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
                String key = keyElement.getAsString().trim();
                if (!key.isEmpty()) {
                    target.add(TetraDataUtil.normalizeVariantKey(key));
                }
            }
        });
    }

    /**
     * The module's set is created as soon as a variants array exists, so a module whose variants
     * are empty or have no keys still appears, with an empty set.
     */
    private static void collectModuleVariantKeys(
            String moduleKey,
            JsonElement json,
            Map<String, SortedSet<String>> target
    ) {
        if (moduleKey == null || moduleKey.isBlank() || json == null || json.isJsonNull()) {
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonArray variants = TetraDataUtil.jsonArray(jsonObject, "variants");
        if (variants == null) {
            return;
        }

        String normalizedModuleKey = TetraDataUtil.normalizeKey(moduleKey);
        SortedSet<String> keys = target.computeIfAbsent(normalizedModuleKey, ignored -> new TreeSet<>());
        collectModuleVariantKeys(json, keys);
    }

    private static SortedSet<String> extractImprovementDataKeys(JsonElement json) {
        SortedSet<String> keys = new TreeSet<>();
        collectImprovementDataKeys(json, keys);
        return keys;
    }

    /**
     * Only top-level key strings count, read from the object or from each element of an array,
     * nested arrays included. Keys are trimmed and normalized.
     */
    private static void collectImprovementDataKeys(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementDataKeys(element, target));
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonElement keyElement = jsonObject.get("key");
        if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
            String key = keyElement.getAsString().trim();
            if (!key.isEmpty()) {
                target.add(TetraDataUtil.normalizeKey(key));
            }
        }
    }

    /**
     * Same walk as collectImprovementDataKeys but for group strings, which are trimmed but not
     * normalized.
     */
    private static void collectImprovementGroups(JsonElement json, SortedSet<String> target) {
        if (json == null || json.isJsonNull()) {
            return;
        }

        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> collectImprovementGroups(element, target));
            return;
        }

        JsonObject jsonObject = TetraDataUtil.jsonObject(json);
        if (jsonObject == null) {
            return;
        }

        JsonElement groupElement = jsonObject.get("group");
        if (groupElement != null && groupElement.isJsonPrimitive() && groupElement.getAsJsonPrimitive().isString()) {
            String group = groupElement.getAsString().trim();
            if (!group.isEmpty()) {
                target.add(group);
            }
        }
    }

    /**
     * Data for one scope. Entries are keyed by the normalized directory, a bar and the normalized
     * key. Translations map a language to full keys and values. debugOutput stays null until it is
     * set, so the merged view can tell unset from false.
     */
    private static final class RegistryState {
        private final Map<String, ScriptedTetraEntry> entries = new LinkedHashMap<>();
        private final Map<String, LinkedHashMap<String, String>> translations = new LinkedHashMap<>();
        private Boolean debugOutput;

        private void clear() {
            this.entries.clear();
            this.translations.clear();
            this.debugOutput = null;
        }

        private ScriptedTetraEntry entry(String directory, String key) {
            String normalizedDirectory = TetraDataUtil.normalizeDirectory(directory);
            String normalizedKey = TetraDataUtil.normalizeKey(key);
            String registryKey = normalizedDirectory + "|" + normalizedKey;
            // Calls whose directory and key normalize to the same values return the same entry
            // instance.
            return this.entries.computeIfAbsent(registryKey, ignored -> new ScriptedTetraEntry(normalizedDirectory, normalizedKey));
        }

        private void addTranslation(String language, String fullKey, String value) {
            String normalizedLanguage = normalizeLanguage(language);
            this.translations.computeIfAbsent(normalizedLanguage, ignored -> new LinkedHashMap<>()).put(fullKey, value);
        }

        private boolean hasTranslation(String language, String fullKey) {
            String normalizedLanguage = normalizeLanguage(language);
            LinkedHashMap<String, String> values = this.translations.get(normalizedLanguage);
            return values != null && values.containsKey(fullKey);
        }

        /**
         * In each language that holds the old key, the value moves to the new key unless the new
         * key already has one; either way the old key is removed. Example: {a: 1, b: 2} remapped
         * from a to b ends as {b: 2}.
         */
        private void remapTranslation(String oldFullKey, String newFullKey) {
            if (oldFullKey == null || newFullKey == null || oldFullKey.equals(newFullKey)) {
                return;
            }

            for (LinkedHashMap<String, String> values : this.translations.values()) {
                if (!values.containsKey(oldFullKey)) {
                    continue;
                }

                String value = values.remove(oldFullKey);
                values.putIfAbsent(newFullKey, value);
            }
        }

        private void setDebugOutput(boolean enabled) {
            this.debugOutput = enabled;
        }

        /**
         * Clears first so this state mirrors other exactly. Entries are rebuilt through the
         * ScriptedTetraEntry constructor and translation maps are new maps, so clearing the
         * staging state later does not empty this one.
         */
        private void copyFrom(RegistryState other) {
            this.clear();
            for (Map.Entry<String, ScriptedTetraEntry> entry : other.entries.entrySet()) {
                this.entries.put(entry.getKey(), new ScriptedTetraEntry(entry.getValue()));
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : other.translations.entrySet()) {
                this.translations.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
            this.debugOutput = other.debugOutput;
        }
    }
}
