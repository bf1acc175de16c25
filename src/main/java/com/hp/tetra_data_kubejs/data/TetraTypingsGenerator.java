/*
 * Generates a TypeScript declaration file that gives KubeJS scripts autocompletion for this mod's
 * data keys and its scripting builder API. write passes every collection it receives to
 * buildTypings. buildTypings merges them into sorted sets, turns them into string-literal unions
 * through toUnion, toModuleVariantMap, buildKeyReferences and buildFolderPaths, and appends a
 * fixed block of type and interface declarations. write then stores the text under the KubeJS
 * probe/generated folder, rewriting it only when it differs, and removes the copies in the startup
 * and server script folders. The class keeps no mutable state; its only fields are fixed output
 * paths.
 */
package com.hp.tetra_data_kubejs.data;

import com.hp.tetra_data_kubejs.TetraDataKubejs;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;

public final class TetraTypingsGenerator {
	/**
	 * Target of the generated declarations, under KubeJSPaths.DIRECTORY in probe/generated. write
	 * creates the parent folders before writing, so the path need not exist beforehand.
	 */
	private static final Path PROBE_OUTPUT = KubeJSPaths.DIRECTORY
			.resolve("probe")
			.resolve("generated")
			.resolve("tetra_data_kubejs.generated.d.ts");
	/**
	 * Same file name inside the startup and server script folders. write deletes both once the
	 * probe file is written or found unchanged, so only one copy of the declarations remains;
	 * deleteIfExists does nothing when a file is already gone.
	 */
	private static final List<Path> LEGACY_OUTPUTS = List.of(
			KubeJSPaths.STARTUP_SCRIPTS.resolve("tetra_data_kubejs.generated.d.ts"),
			KubeJSPaths.SERVER_SCRIPTS.resolve("tetra_data_kubejs.generated.d.ts")
	);

	/**
	 * Static-only helper; the private constructor prevents instances.
	 */
	private TetraTypingsGenerator() {
	}

	/**
	 * Entry point: regenerates the declaration text from script-registered entries plus the
	 * known-key collections, then persists it. Any argument except entries may be null and is then
	 * skipped by buildTypings; entries is iterated directly. An IOException from creating folders,
	 * reading, writing or deleting is caught and logged as a warning, so it does not reach the
	 * caller, but it does skip the file steps that follow it.
	 */
	public static void write(
			Collection<ScriptedTetraEntry> entries,
			Map<String, ? extends Collection<String>> knownKeysByDirectory,
			Collection<String> knownEffectKeys,
			Collection<String> knownAttributeKeys,
			Collection<String> knownModuleVariantKeys,
			Map<String, ? extends Collection<String>> knownModuleVariantsByModule,
			Collection<String> knownImprovementGroups,
			Collection<String> knownSlotKeys,
			Collection<String> knownMaterialImprovementKeys
	) {
		try {
			// The whole text is built in memory before any file access, so the comparison below
			// works on the finished contents.
			String contents = buildTypings(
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
			// Creates the probe/generated folders if they are missing; createDirectories does
			// nothing when they already exist.
			Files.createDirectories(PROBE_OUTPUT.getParent());
			// Writes only when the file is absent or its text differs, so a reload with identical
			// keys leaves the file and its modification time untouched. The sorted sets in
			// buildTypings make the text identical for identical inputs, which is what lets this
			// comparison detect "no change".
			if (!Files.exists(PROBE_OUTPUT) || !Files.readString(PROBE_OUTPUT, StandardCharsets.UTF_8).equals(contents)) {
				Files.writeString(PROBE_OUTPUT, contents, StandardCharsets.UTF_8);
			}
			// Cleanup runs only when no earlier step threw; an exception jumps straight to the
			// catch and leaves these files in place.
			for (Path legacyOutput : LEGACY_OUTPUTS) {
				Files.deleteIfExists(legacyOutput);
			}
		} catch (IOException exception) {
			// Generation is best-effort: the error is logged with its stack trace and the method
			// returns normally.
			TetraDataKubejs.LOGGER.warn("Failed to write tetra_data_kubejs typings", exception);
		}
	}

	/**
	 * Builds the declaration text in two phases. First it merges script entries and the known-key
	 * inputs into sorted sets, where effects and attributes are seeded with built-in defaults.
	 * Then it appends type aliases built from those sets, followed by fixed declarations for the
	 * builders and events. The result is deterministic for equal inputs, because every key set is
	 * a TreeSet and the directory map keeps the order of COMPLETION_DIRECTORIES.
	 */
	private static String buildTypings(
			Collection<ScriptedTetraEntry> entries,
			Map<String, ? extends Collection<String>> knownKeysByDirectory,
			Collection<String> knownEffectKeys,
			Collection<String> knownAttributeKeys,
			Collection<String> knownModuleVariantKeys,
			Map<String, ? extends Collection<String>> knownModuleVariantsByModule,
			Collection<String> knownImprovementGroups,
			Collection<String> knownSlotKeys,
			Collection<String> knownMaterialImprovementKeys
	) {
		// One sorted key set per completion directory, created up front so that later lookups for
		// those directories return a set instead of null. Lookups for any other name return null,
		// and every consumer below accepts that.
		Map<String, SortedSet<String>> keysByDirectory = new LinkedHashMap<>();
		for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
			keysByDirectory.put(directory, new TreeSet<>());
		}
		// Effect and attribute unions start from built-in defaults, so they still offer
		// suggestions when the matching known collections are null or empty.
		SortedSet<String> effectKeys = new TreeSet<>(TetraDataUtil.MATERIAL_EFFECT_KEYS);
		SortedSet<String> attributeKeys = new TreeSet<>(TetraDataUtil.baseKnownAttributeKeys());
		SortedSet<String> moduleVariantKeys = new TreeSet<>();
		Map<String, SortedSet<String>> moduleVariantsByModule = new LinkedHashMap<>();
		// Improvement groups, slot keys and material improvement keys come only from the known-key
		// arguments, never from entries.
		SortedSet<String> improvementGroups = new TreeSet<>();
		SortedSet<String> slotKeys = new TreeSet<>();
		SortedSet<String> materialImprovementKeys = new TreeSet<>();

		// Each script-registered entry's key goes into its directory's set. An entry whose
		// directory is not a completion directory is skipped, because get returns null. Duplicate
		// keys collapse in the TreeSet.
		for (ScriptedTetraEntry entry : entries) {
			SortedSet<String> keys = keysByDirectory.get(entry.getDirectory());
			if (keys != null) {
				keys.add(entry.getKey());
			}
		}

		// Only completion directories are read from knownKeysByDirectory; other map keys are
		// ignored. The get on keysByDirectory cannot return null here, because the same directory
		// list seeded that map.
		if (knownKeysByDirectory != null) {
			for (String directory : TetraDataUtil.COMPLETION_DIRECTORIES) {
				Collection<String> knownKeys = knownKeysByDirectory.get(directory);
				if (knownKeys != null) {
					keysByDirectory.get(directory).addAll(knownKeys);
				}
			}
		}
		// Known keys are added on top of the defaults; duplicates with the defaults collapse in
		// the set.
		if (knownEffectKeys != null) {
			effectKeys.addAll(knownEffectKeys);
		}
		if (knownAttributeKeys != null) {
			attributeKeys.addAll(knownAttributeKeys);
		}
		if (knownModuleVariantKeys != null) {
			moduleVariantKeys.addAll(knownModuleVariantKeys);
		}
		// computeIfAbsent runs before the null check, so a module listed with null variants still
		// gets an empty set. Each variant is also added to the flat moduleVariantKeys set, which
		// is the fallback union in hp_TetraModuleVariantFor. Example: {sword/blade: [iron, gold]}
		// gives sword/blade → {gold, iron} and adds gold and iron to moduleVariantKeys.
		if (knownModuleVariantsByModule != null) {
			knownModuleVariantsByModule.forEach((moduleKey, variants) -> {
				SortedSet<String> normalized = moduleVariantsByModule.computeIfAbsent(moduleKey, ignored -> new TreeSet<>());
				if (variants != null) {
					normalized.addAll(variants);
					moduleVariantKeys.addAll(variants);
				}
			});
		}
		if (knownImprovementGroups != null) {
			improvementGroups.addAll(knownImprovementGroups);
		}
		if (knownSlotKeys != null) {
			slotKeys.addAll(knownSlotKeys);
		}
		if (knownMaterialImprovementKeys != null) {
			materialImprovementKeys.addAll(knownMaterialImprovementKeys);
		}

		// Material and improvement references are namespaced with tetra: and include folder
		// prefixes; improvement paths are the bare folder prefixes. If "materials" or
		// "improvements" is not a completion directory, get returns null and the helpers return
		// empty sets, which toUnion later renders as the open string type.
		SortedSet<String> materialReferences = buildKeyReferences(keysByDirectory.get("materials"));
		SortedSet<String> improvementReferences = buildKeyReferences(keysByDirectory.get("improvements"));
		SortedSet<String> improvementPaths = buildFolderPaths(keysByDirectory.get("improvements"));

		// From here on the method only produces output. Each append adds TypeScript text, and
		// changing any literal changes the file contents, which makes write rewrite the file once.
		StringBuilder builder = new StringBuilder();
		builder.append("// Generated by tetra_data_kubejs.\n");
		// Header lines are part of the compared contents, just like the declarations that follow.
		builder.append("// Existing Tetra keys become more complete after the first server/resource reload.\n\n");

		// Data-driven aliases: each set becomes a literal union ending in (string & {}), so
		// editors suggest the collected keys while any other string still type-checks.
		// hp_TetraDataDirectory uses ALL_DIRECTORIES rather than only the completion directories.
		builder.append("type hp_TetraDataDirectory = ").append(toUnion(TetraDataUtil.ALL_DIRECTORIES)).append(";\n");
		builder.append("type hp_TetraMaterialKey = ").append(toUnion(keysByDirectory.get("materials"))).append(";\n");
		builder.append("type hp_TetraModuleKey = ").append(toUnion(keysByDirectory.get("modules"))).append(";\n");
		builder.append("type hp_TetraModuleVariantKey = ").append(toUnion(moduleVariantKeys)).append(";\n");
		// The variant map has a property only for modules in the modules key set. Variants
		// collected for a module outside that set reach scripts only through the flat
		// hp_TetraModuleVariantKey union.
		builder.append("type hp_TetraModuleVariantMap = ").append(toModuleVariantMap(moduleVariantsByModule, keysByDirectory.get("modules"))).append(";\n");
		// Conditional type: when K is a property of the map, the variant parameter narrows to that
		// module's variants; for any other K it falls back to every known variant key. Example: K
		// = "sword/blade" with variants gold and iron yields "gold" | "iron" | (string & {}).
		builder.append("type hp_TetraModuleVariantFor<K extends hp_TetraModuleKey> = K extends keyof hp_TetraModuleVariantMap ? hp_TetraModuleVariantMap[K] : hp_TetraModuleVariantKey;\n");
		builder.append("type hp_TetraImprovementKey = ").append(toUnion(keysByDirectory.get("improvements"))).append(";\n");
		// Folder paths of improvement keys without the tetra: prefix, as produced by
		// buildFolderPaths; used only by the improvement builder's path method.
		builder.append("type hp_TetraImprovementPath = ").append(toUnion(improvementPaths)).append(";\n");
		builder.append("type hp_TetraImprovementGroup = ").append(toUnion(improvementGroups)).append(";\n");
		builder.append("type hp_TetraMaterialImprovementKey = ").append(toUnion(materialImprovementKeys)).append(";\n");
		builder.append("type hp_TetraSchematicKey = ").append(toUnion(keysByDirectory.get("schematics"))).append(";\n");
		// Preset names from TetraColorUtil.presetNames feed the tint fields below and the
		// hp_TetraColors constant.
		builder.append("type hp_TetraColorPreset = ").append(toUnion(TetraColorUtil.presetNames())).append(";\n\n");
		// Two ingredient option shapes: the schematic one also accepts nbt as an object, matching
		// the outcome builder's ingredientNbt overload.
		builder.append("type hp_TetraIngredientOptions = { count?: number; nbt?: string };\n");
		builder.append("type hp_TetraSchematicIngredientOptions = { count?: number; nbt?: string | Record<string, any> };\n");
		// Intersecting string with {} keeps the Special.Item suggestions from being absorbed into
		// plain string, while any other id is still accepted.
		builder.append("type hp_TetraItemId = Special.Item | (string & {});\n");
		builder.append("type hp_TetraItemTag = Special.ItemTag | (string & {});\n");
		// Template literal types require a leading # for tag references, with suggestions taken
		// from Special.ItemTag.
		builder.append("type hp_TetraTaggedItem = `#${Special.ItemTag}` | `#${string}`;\n");
		// An ingredient definition is a single id, a #tag, an id array, or an object form; the
		// material builder's and outcome builder's ingredient overloads take this type.
		builder.append("type hp_TetraIngredientDefinition = hp_TetraItemId | hp_TetraTaggedItem | hp_TetraItemId[] | { item?: hp_TetraItemId; items?: hp_TetraItemId[]; tag?: hp_TetraItemTag; count?: number; nbt?: string };\n\n");
		builder.append("type hp_TetraMaterialEffectKey = ").append(toUnion(effectKeys)).append(";\n");
		builder.append("type hp_TetraAttributeKey = ").append(toUnion(attributeKeys)).append(";\n");
		// Fixed vocabularies written as literals with an open-string fallback, so values outside
		// these lists are still accepted.
		builder.append("type hp_TetraSchematicDisplayType = \"other\" | \"improvement\" | \"minor\" | \"major\" | (string & {});\n");
		builder.append("type hp_TetraSchematicRarity = \"temporary\" | \"hone\" | \"basic\" | (string & {});\n");
		builder.append("type hp_TetraSchematicPreview = \"always\" | \"revealable\" | \"applicable\" | \"never\" | (string & {});\n");
		builder.append("type hp_TetraModuleType = \"tetra:basic_module\" | \"tetra:multi_module\" | \"tetra:basic_major_module\" | \"tetra:multi_major_module\" | \"tetra:toolbelt_module\" | (string & {});\n");
		builder.append("type hp_TetraLayerPriority = \"LOWEST\" | \"LOWER\" | \"LOW\" | \"BASE\" | \"HIGH\" | \"HIGHER\" | \"HIGHEST\" | (string & {});\n");
		builder.append("type hp_TetraItemRarity = \"COMMON\" | \"UNCOMMON\" | \"RARE\" | \"EPIC\" | (string & {});\n");
		builder.append("type hp_TetraRequirementType = \"tetra:and\" | \"tetra:or\" | \"tetra:not\" | \"tetra:never\" | \"tetra:feature_flag\" | \"tetra:locked\" | \"tetra:improvement\" | \"tetra:accepts_improvement\" | \"tetra:module\" | \"tetra:aspect\" | \"tetra:perk\" | \"tetra:slot\" | (string & {});\n");
		// An integer predicate is an exact number or an optional min/max range; the level fields
		// of the improvement, aspect and perk requirements use it.
		builder.append("type hp_TetraIntegerPredicate = number | { min?: number; max?: number };\n");
		builder.append("type hp_TetraSlotKey = ").append(toUnion(slotKeys)).append(";\n");
		// References combine tetra:-prefixed full keys with tetra:-prefixed folder prefixes that
		// end in /.
		builder.append("type hp_TetraMaterialReference = ").append(toUnion(materialReferences)).append(";\n");
		builder.append("type hp_TetraImprovementReference = ").append(toUnion(improvementReferences)).append(";\n");
		builder.append("type hp_TetraGlyph = { textureX?: number; textureY?: number; textureLocation?: string };\n");
		// Transform vectors are fixed-length tuples; rotation accepts either three or four
		// numbers.
		builder.append("type hp_TetraTransformVec3 = [number, number, number];\n");
		builder.append("type hp_TetraTransformRotation = [number, number, number] | [number, number, number, number];\n");
		// Unlike most unions here, the perspective list has no open-string fallback, so an
		// unlisted perspective name is a type error.
		builder.append("type hp_TetraModelPerspective = \"none\" | \"thirdperson_lefthand\" | \"thirdperson_righthand\" | \"firstperson_lefthand\" | \"firstperson_righthand\" | \"head\" | \"gui\" | \"ground\" | \"fixed\";\n");
		// The model object lists its known fields but is intersected with Record<string, any>, so
		// extra JSON fields are still allowed.
		builder.append("type hp_TetraFlatModel = {\n");
		builder.append("  type?: string;\n");
		builder.append("  location: string;\n");
		builder.append("  renderType?: string;\n");
		builder.append("  transform?: {\n");
		builder.append("    translation?: hp_TetraTransformVec3;\n");
		builder.append("    scale?: hp_TetraTransformVec3;\n");
		builder.append("    rotation?: hp_TetraTransformRotation;\n");
		builder.append("  };\n");
		builder.append("  emission?: number;\n");
		builder.append("  tint?: hp_TetraColorPreset;\n");
		builder.append("  overlayTint?: hp_TetraColorPreset;\n");
		builder.append("  renderLayer?: hp_TetraLayerPriority;\n");
		builder.append("  perspectives?: hp_TetraModelPerspective[];\n");
		builder.append("  invertPerspectives?: boolean;\n");
		builder.append("} & Record<string, any>;\n");
		builder.append("type hp_TetraModelRef = hp_TetraFlatModel;\n");
		builder.append("type hp_TetraSchematicIngredient = { items?: hp_TetraItemId[]; tag?: hp_TetraItemTag; nbt?: Record<string, any>; count?: number };\n");
		// Requirement shapes form a union discriminated by the type literal, which lets editors
		// narrow the allowed fields per kind. The and and or shapes nest an array, and not nests a
		// single requirement, recursively.
		builder.append("type hp_TetraSchematicRequirementAnd = {\n");
		builder.append("  type: \"tetra:and\";\n");
		builder.append("  requirements: hp_TetraSchematicRequirement[];\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementOr = {\n");
		builder.append("  type: \"tetra:or\";\n");
		builder.append("  requirements: hp_TetraSchematicRequirement[];\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementNot = {\n");
		builder.append("  type: \"tetra:not\";\n");
		builder.append("  requirement: hp_TetraSchematicRequirement;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementNever = {\n");
		builder.append("  type: \"tetra:never\";\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementSlot = {\n");
		builder.append("  type: \"tetra:slot\";\n");
		builder.append("  slot: hp_TetraSlotKey;\n");
		builder.append("};\n");
		// material accepts any string besides the known material keys, so it gives suggestions
		// without restricting the value.
		builder.append("type hp_TetraSchematicRequirementModule = {\n");
		builder.append("  type: \"tetra:module\";\n");
		builder.append("  module?: hp_TetraModuleKey;\n");
		builder.append("  variant?: hp_TetraModuleVariantKey;\n");
		builder.append("  material?: hp_TetraMaterialKey | string;\n");
		builder.append("};\n");
		// accepts_improvement takes a plain number level, while improvement takes an integer
		// predicate. Both draw their keys from the material improvement set.
		builder.append("type hp_TetraSchematicRequirementAcceptsImprovement = {\n");
		builder.append("  type: \"tetra:accepts_improvement\";\n");
		builder.append("  improvement: hp_TetraMaterialImprovementKey;\n");
		builder.append("  level?: number;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementHasImprovement = {\n");
		builder.append("  type: \"tetra:improvement\";\n");
		builder.append("  improvement: hp_TetraMaterialImprovementKey;\n");
		builder.append("  level?: hp_TetraIntegerPredicate;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementAspect = {\n");
		builder.append("  type: \"tetra:aspect\";\n");
		builder.append("  aspect: string;\n");
		builder.append("  level?: hp_TetraIntegerPredicate;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementFeatureFlag = {\n");
		builder.append("  type: \"tetra:feature_flag\";\n");
		builder.append("  feature: string;\n");
		builder.append("  flag?: string;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementPerk = {\n");
		builder.append("  type: \"tetra:perk\";\n");
		builder.append("  perk: string;\n");
		builder.append("  level?: hp_TetraIntegerPredicate;\n");
		builder.append("};\n");
		builder.append("type hp_TetraSchematicRequirementLocked = {\n");
		builder.append("  type: \"tetra:locked\";\n");
		builder.append("  key: string;\n");
		builder.append("};\n");
		// Union of all twelve requirement shapes declared above; data, merge and requirements on
		// the requirement builder take it.
		builder.append("type hp_TetraSchematicRequirement =\n");
		builder.append("  | hp_TetraSchematicRequirementAnd\n");
		builder.append("  | hp_TetraSchematicRequirementOr\n");
		builder.append("  | hp_TetraSchematicRequirementNot\n");
		builder.append("  | hp_TetraSchematicRequirementNever\n");
		builder.append("  | hp_TetraSchematicRequirementSlot\n");
		builder.append("  | hp_TetraSchematicRequirementModule\n");
		builder.append("  | hp_TetraSchematicRequirementAcceptsImprovement\n");
		builder.append("  | hp_TetraSchematicRequirementHasImprovement\n");
		builder.append("  | hp_TetraSchematicRequirementAspect\n");
		builder.append("  | hp_TetraSchematicRequirementFeatureFlag\n");
		builder.append("  | hp_TetraSchematicRequirementPerk\n");
		builder.append("  | hp_TetraSchematicRequirementLocked;\n");
		builder.append("type hp_TetraRequiredTools = Record<string, number | string>;\n");
		// Two outcome shapes. The material form requires an array of material references and adds
		// count and tool scaling fields; the standard form takes a single schematic ingredient.
		// Both stay open through Record<string, any>.
		builder.append("type hp_TetraSchematicStandardOutcome = {\n");
		builder.append("  material?: hp_TetraSchematicIngredient;\n");
		builder.append("  materialSlot?: number;\n");
		builder.append("  experienceCost?: number;\n");
		builder.append("  requiredTools?: hp_TetraRequiredTools;\n");
		builder.append("  moduleKey?: hp_TetraModuleKey;\n");
		builder.append("  moduleVariant?: hp_TetraModuleVariantKey;\n");
		builder.append("  improvements?: hp_TetraMaterialImprovements;\n");
		builder.append("  hidden?: boolean;\n");
		builder.append("} & Record<string, any>;\n");
		builder.append("type hp_TetraSchematicMaterialOutcome = {\n");
		builder.append("  materials: hp_TetraMaterialReference[];\n");
		builder.append("  materialSlot?: number;\n");
		builder.append("  experienceCost?: number;\n");
		builder.append("  countFactor?: number;\n");
		builder.append("  countOffset?: number;\n");
		builder.append("  toolFactor?: number;\n");
		builder.append("  toolOffset?: number;\n");
		builder.append("  requiredTools?: hp_TetraRequiredTools;\n");
		builder.append("  moduleKey?: hp_TetraModuleKey;\n");
		builder.append("  moduleVariant?: hp_TetraModuleVariantKey;\n");
		builder.append("  improvements?: hp_TetraMaterialImprovements;\n");
		builder.append("  hidden?: boolean;\n");
		builder.append("} & Record<string, any>;\n");
		builder.append("type hp_TetraSchematicOutcome = hp_TetraSchematicStandardOutcome | hp_TetraSchematicMaterialOutcome;\n");
		// Effect values are a number or a two-number pair. The entry tuples accept a known key or
		// any string as their first element; the array and spread overloads of effects and
		// attributes use them.
		builder.append("type hp_TetraEffectValue = number | [number, number];\n");
		builder.append("type hp_TetraEffectEntry = [hp_TetraMaterialEffectKey, hp_TetraEffectValue] | [string, hp_TetraEffectValue];\n");
		builder.append("type hp_TetraAttributeEntry = [hp_TetraAttributeKey, number] | [string, number];\n");
		// Partial<Record<known, V>> & Record<string, V> suggests the known keys while holding
		// every value, known or not, to the same value type.
		builder.append("type hp_TetraMaterialEffects = Partial<Record<hp_TetraMaterialEffectKey, hp_TetraEffectValue>> & Record<string, hp_TetraEffectValue>;\n");
		builder.append("type hp_TetraMaterialAttributes = Partial<Record<hp_TetraAttributeKey, number>> & Record<string, number>;\n\n");
		// Used by the outcome types above; TypeScript type aliases may be referenced before they
		// are declared.
		builder.append("type hp_TetraMaterialImprovements = Partial<Record<hp_TetraMaterialImprovementKey, number>> & Record<string, number>;\n\n");
		// Tiered data maps a key to a number or string, or to a pair of a number-or-string and a
		// number, matching the tool(key, level, efficiency) overloads below.
		builder.append("type hp_TetraTieredData = Record<string, number | string | [number | string, number]>;\n");
		// Extract settings reuse the attribute and effect record types in three tiers;
		// hp_TetraModuleExtractBuilder offers setters for these same fields.
		builder.append("type hp_TetraModuleExtract = {\n");
		builder.append("  primaryAttributes?: hp_TetraMaterialAttributes;\n");
		builder.append("  secondaryAttributes?: hp_TetraMaterialAttributes;\n");
		builder.append("  tertiaryAttributes?: hp_TetraMaterialAttributes;\n");
		builder.append("  primaryEffects?: hp_TetraMaterialEffects;\n");
		builder.append("  secondaryEffects?: hp_TetraMaterialEffects;\n");
		builder.append("  tertiaryEffects?: hp_TetraMaterialEffects;\n");
		builder.append("  durability?: number;\n");
		builder.append("  durabilityMultiplier?: number;\n");
		builder.append("  integrity?: number;\n");
		builder.append("  magicCapacity?: number;\n");
		builder.append("  tools?: hp_TetraTieredData;\n");
		builder.append("  glyph?: hp_TetraGlyph;\n");
		builder.append("  models?: hp_TetraModelRef[];\n");
		builder.append("  availableTextures?: string[];\n");
		builder.append("} & Record<string, any>;\n");
		// Plain-object form of a module variant, accepted by variants, variantData and the variant
		// builder's data and merge methods.
		builder.append("type hp_TetraModuleVariant = {\n");
		builder.append("  key?: hp_TetraModuleVariantKey;\n");
		builder.append("  materials?: hp_TetraMaterialReference[];\n");
		builder.append("  category?: string;\n");
		builder.append("  durability?: number;\n");
		builder.append("  durabilityMultiplier?: number;\n");
		builder.append("  integrity?: number;\n");
		builder.append("  magicCapacity?: number;\n");
		builder.append("  attributes?: hp_TetraMaterialAttributes;\n");
		builder.append("  tools?: hp_TetraTieredData;\n");
		builder.append("  effects?: hp_TetraMaterialEffects;\n");
		builder.append("  aspects?: Record<string, number>;\n");
		builder.append("  tags?: string[];\n");
		builder.append("  rarity?: hp_TetraItemRarity;\n");
		builder.append("  glyph?: hp_TetraGlyph;\n");
		builder.append("  prefixPriority?: hp_TetraLayerPriority;\n");
		builder.append("  models?: hp_TetraModelRef[];\n");
		builder.append("  extract?: hp_TetraModuleExtract;\n");
		builder.append("} & Record<string, any>;\n\n");

		// Declares one property per color preset whose type is its own name, so
		// hp_TetraColors.red, for a preset red, is assignable to hp_TetraColorPreset. Names are
		// written unquoted and unescaped, so each must be a valid TypeScript property name.
		builder.append("declare const hp_TetraColors: {\n");
		for (String color : TetraColorUtil.presetNames()) {
			builder.append("  ").append(color).append(": \"").append(color).append("\";\n");
		}
		builder.append("};\n\n");

		// Base builder extended by the material, module, improvement and schematic builders.
		// Returning this keeps the concrete builder type through chained calls.
		builder.append("declare interface hp_TetraDataBuilder {\n");
		builder.append("  data(data: Record<string, any> | any[]): this;\n");
		builder.append("  merge(data: Record<string, any> | any[]): this;\n");
		builder.append("  mergeExisting(): this;\n");
		builder.append("  mergeExisting(enabled: boolean): this;\n");
		builder.append("  copyFrom(sourceKey: string): this;\n");
		builder.append("  replace(): this;\n");
		builder.append("  replace(enabled: boolean): this;\n");
		builder.append("  lang(fullKey: string, value: string): this;\n");
		builder.append("  lang(language: string, fullKey: string, value: string): this;\n");
		builder.append("}\n\n");

		// Overloads mirror the accepted argument shapes: stats as three numbers or as a
		// three-number tuple, and effects as a record, an entry array or spread entries.
		builder.append("declare interface hp_TetraMaterialBuilder extends hp_TetraDataBuilder {\n");
		builder.append("  name(value: string): this;\n");
		builder.append("  name(language: string, value: string): this;\n");
		builder.append("  prefix(value: string): this;\n");
		builder.append("  prefix(language: string, value: string): this;\n");
		builder.append("  category(value: string): this;\n");
		builder.append("  hidden(): this;\n");
		builder.append("  hidden(value: boolean): this;\n");
		builder.append("  hidden(hidden: boolean, hiddenOutcomes: boolean): this;\n");
		builder.append("  stats(primary: number, secondary: number, tertiary: number): this;\n");
		builder.append("  stats(values: [number, number, number]): this;\n");
		builder.append("  durability(value: number): this;\n");
		builder.append("  integrity(gain: number, cost: number): this;\n");
		builder.append("  integrity(values: [number, number]): this;\n");
		builder.append("  magicCapacity(value: number): this;\n");
		builder.append("  tool(level: number | string, efficiency: number): this;\n");
		builder.append("  tool(values: [number | string, number]): this;\n");
		builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  aspects(value: Record<string, number>): this;\n");
		builder.append("  improvements(value: hp_TetraMaterialImprovements): this;\n");
		builder.append("  ingredient(value: hp_TetraIngredientDefinition): this;\n");
		builder.append("  ingredient(value: string, count: number): this;\n");
		builder.append("  ingredient(value: string, options: hp_TetraIngredientOptions): this;\n");
		builder.append("  ingredient(value: hp_TetraIngredientDefinition, options: hp_TetraIngredientOptions): this;\n");
		builder.append("  requires(value: Record<string, number | string>): this;\n");
		builder.append("  tags(values: string | string[]): this;\n");
		builder.append("  addTag(value: string): this;\n");
		builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
		builder.append("  textureTint(value: hp_TetraColorPreset): this;\n");
		builder.append("  tint(value: hp_TetraColorPreset): this;\n");
		builder.append("  tint(glyph: hp_TetraColorPreset, texture: hp_TetraColorPreset): this;\n");
		builder.append("  textures(values: string | string[]): this;\n");
		builder.append("  addTexture(value: string): this;\n");
		builder.append("  textureOverrides(values: string | string[]): this;\n");
		builder.append("  addTextureOverride(value: string): this;\n");
		builder.append("  tintOverrides(): this;\n");
		builder.append("  tintOverrides(value: boolean): this;\n");
		builder.append("  experienceCost(value: number): this;\n");
		builder.append("  features(values: string | string[]): this;\n");
		builder.append("  addFeature(value: string): this;\n");
		builder.append("}\n\n");

		// addVariant without a callback returns a variant builder, whose done() is typed to return
		// the module builder. With a callback, the variant is configured inline and the module
		// builder is returned directly.
		builder.append("declare interface hp_TetraModuleBuilder extends hp_TetraDataBuilder {\n");
		builder.append("  name(value: string): this;\n");
		builder.append("  name(language: string, value: string): this;\n");
		builder.append("  itemName(value: string): this;\n");
		builder.append("  itemName(language: string, value: string): this;\n");
		builder.append("  description(value: string): this;\n");
		builder.append("  description(language: string, value: string): this;\n");
		builder.append("  slots(values: hp_TetraSlotKey | hp_TetraSlotKey[]): this;\n");
		builder.append("  slots(...values: hp_TetraSlotKey[]): this;\n");
		builder.append("  addSlot(value: hp_TetraSlotKey): this;\n");
		builder.append("  slotSuffixes(values: string | string[]): this;\n");
		builder.append("  addSlotSuffix(value: string): this;\n");
		builder.append("  type(value: hp_TetraModuleType): this;\n");
		builder.append("  improvements(values: hp_TetraImprovementReference | hp_TetraImprovementReference[]): this;\n");
		builder.append("  addImprovement(value: hp_TetraImprovementReference): this;\n");
		builder.append("  renderLayer(value: hp_TetraLayerPriority): this;\n");
		builder.append("  namePriority(value: hp_TetraLayerPriority): this;\n");
		builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
		builder.append("  tweakKey(value: string): this;\n");
		builder.append("  variants(values: hp_TetraModuleVariant[]): this;\n");
		builder.append("  addVariant(): hp_TetraModuleVariantBuilder;\n");
		builder.append("  addVariant(callback: (variant: hp_TetraModuleVariantBuilder) => void): this;\n");
		builder.append("  variantData(value: hp_TetraModuleVariant): this;\n");
		builder.append("}\n\n");

		// extract and atLevel follow the same pattern: the no-argument form returns a nested
		// builder that is finished with done(), and the callback form returns this improvement
		// builder.
		builder.append("declare interface hp_TetraImprovementBuilder extends hp_TetraDataBuilder {\n");
		builder.append("  path(value: hp_TetraImprovementPath): this;\n");
		builder.append("  name(value: string): this;\n");
		builder.append("  name(language: string, value: string): this;\n");
		builder.append("  description(value: string): this;\n");
		builder.append("  description(language: string, value: string): this;\n");
		builder.append("  improvementKey(value: string): this;\n");
		builder.append("  level(value: number): this;\n");
		builder.append("  group(value: hp_TetraImprovementGroup): this;\n");
		builder.append("  durability(value: number): this;\n");
		builder.append("  durabilityMultiplier(value: number): this;\n");
		builder.append("  integrity(value: number): this;\n");
		builder.append("  magicCapacity(value: number): this;\n");
		builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  tools(value: hp_TetraTieredData): this;\n");
		builder.append("  tool(key: string, level: number | string): this;\n");
		builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
		builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  aspects(value: Record<string, number>): this;\n");
		builder.append("  tags(values: string | string[]): this;\n");
		builder.append("  addTag(value: string): this;\n");
		builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
		builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
		builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
		builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
		builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
		builder.append("  addModel(value: hp_TetraModelRef): this;\n");
		builder.append("  addModel(location: string): this;\n");
		builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
		builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraImprovementBuilder>;\n");
		builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraImprovementBuilder>) => void): this;\n");
		builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
		builder.append("  atLevel(value: number): hp_TetraImprovementLevelBuilder;\n");
		builder.append("  atLevel(value: number, callback: (level: hp_TetraImprovementLevelBuilder) => void): this;\n");
		builder.append("}\n\n");

		// done() is typed to return hp_TetraImprovementBuilder, which closes the atLevel chain;
		// this builder has no lang or copyFrom of its own.
		builder.append("declare interface hp_TetraImprovementLevelBuilder {\n");
		builder.append("  data(data: Record<string, any>): this;\n");
		builder.append("  merge(data: Record<string, any>): this;\n");
		builder.append("  level(value: number): this;\n");
		builder.append("  group(value: hp_TetraImprovementGroup): this;\n");
		builder.append("  durability(value: number): this;\n");
		builder.append("  durabilityMultiplier(value: number): this;\n");
		builder.append("  integrity(value: number): this;\n");
		builder.append("  magicCapacity(value: number): this;\n");
		builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  tools(value: hp_TetraTieredData): this;\n");
		builder.append("  tool(key: string, level: number | string): this;\n");
		builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
		builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  aspects(value: Record<string, number>): this;\n");
		builder.append("  tags(values: string | string[]): this;\n");
		builder.append("  addTag(value: string): this;\n");
		builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
		builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
		builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
		builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
		builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
		builder.append("  addModel(value: hp_TetraModelRef): this;\n");
		builder.append("  addModel(location: string): this;\n");
		builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
		builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraImprovementLevelBuilder>;\n");
		builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraImprovementLevelBuilder>) => void): this;\n");
		builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
		builder.append("  done(): hp_TetraImprovementBuilder;\n");
		builder.append("}\n\n");

		// Variant builder; done() is typed to return hp_TetraModuleBuilder, which closes an
		// addVariant chain.
		builder.append("declare interface hp_TetraModuleVariantBuilder {\n");
		builder.append("  data(data: hp_TetraModuleVariant): this;\n");
		builder.append("  merge(data: hp_TetraModuleVariant): this;\n");
		builder.append("  key(value: hp_TetraModuleVariantKey): this;\n");
		builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
		builder.append("  addMaterial(value: hp_TetraMaterialReference): this;\n");
		builder.append("  category(value: string): this;\n");
		builder.append("  durability(value: number): this;\n");
		builder.append("  durabilityMultiplier(value: number): this;\n");
		builder.append("  integrity(value: number): this;\n");
		builder.append("  magicCapacity(value: number): this;\n");
		builder.append("  attributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  attributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  attributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  tools(value: hp_TetraTieredData): this;\n");
		builder.append("  tool(key: string, level: number | string): this;\n");
		builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
		builder.append("  effects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  effects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  effects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  aspects(value: Record<string, number>): this;\n");
		builder.append("  tags(values: string | string[]): this;\n");
		builder.append("  addTag(value: string): this;\n");
		builder.append("  rarity(value: hp_TetraItemRarity): this;\n");
		builder.append("  glyph(value: hp_TetraGlyph): this;\n");
		builder.append("  glyph(textureX: number, textureY: number): this;\n");
		builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
		builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
		builder.append("  prefixPriority(value: hp_TetraLayerPriority): this;\n");
		builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
		builder.append("  addModel(value: hp_TetraModelRef): this;\n");
		builder.append("  addModel(location: string): this;\n");
		builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
		builder.append("  extract(): hp_TetraModuleExtractBuilder<hp_TetraModuleVariantBuilder>;\n");
		builder.append("  extract(callback: (extract: hp_TetraModuleExtractBuilder<hp_TetraModuleVariantBuilder>) => void): this;\n");
		builder.append("  extractData(value: hp_TetraModuleExtract): this;\n");
		builder.append("  done(): hp_TetraModuleBuilder;\n");
		builder.append("}\n\n");

		// Generic over the parent builder, so done() returns whichever builder opened the extract:
		// improvement, improvement level or module variant, as in the instantiations above.
		// TParent defaults to any when no argument is given.
		builder.append("declare interface hp_TetraModuleExtractBuilder<TParent = any> {\n");
		builder.append("  data(data: hp_TetraModuleExtract): this;\n");
		builder.append("  merge(data: hp_TetraModuleExtract): this;\n");
		builder.append("  primaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  primaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  primaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  secondaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  secondaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  secondaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  tertiaryAttributes(value: hp_TetraMaterialAttributes): this;\n");
		builder.append("  tertiaryAttributes(entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  tertiaryAttributes(...entries: hp_TetraAttributeEntry[]): this;\n");
		builder.append("  primaryEffects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  primaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  primaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  secondaryEffects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  secondaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  secondaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  tertiaryEffects(value: hp_TetraMaterialEffects): this;\n");
		builder.append("  tertiaryEffects(entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  tertiaryEffects(...entries: hp_TetraEffectEntry[]): this;\n");
		builder.append("  durability(value: number): this;\n");
		builder.append("  durabilityMultiplier(value: number): this;\n");
		builder.append("  integrity(value: number): this;\n");
		builder.append("  magicCapacity(value: number): this;\n");
		builder.append("  tools(value: hp_TetraTieredData): this;\n");
		builder.append("  tool(key: string, level: number | string): this;\n");
		builder.append("  tool(key: string, level: number | string, efficiency: number): this;\n");
		builder.append("  glyph(value: hp_TetraGlyph): this;\n");
		builder.append("  glyph(textureX: number, textureY: number): this;\n");
		builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
		builder.append("  glyphTint(value: hp_TetraColorPreset): this;\n");
		builder.append("  models(values: hp_TetraModelRef | hp_TetraModelRef[]): this;\n");
		builder.append("  addModel(value: hp_TetraModelRef): this;\n");
		builder.append("  addModel(location: string): this;\n");
		builder.append("  addModel(location: string, renderLayer: hp_TetraLayerPriority): this;\n");
		builder.append("  availableTextures(values: string | string[]): this;\n");
		builder.append("  addAvailableTexture(value: string): this;\n");
		builder.append("  done(): TParent;\n");
		builder.append("}\n\n");

		// requirement and addOutcome open nested builders whose done() is typed back to this
		// schematic builder.
		builder.append("declare interface hp_TetraSchematicBuilder extends hp_TetraDataBuilder {\n");
		builder.append("  name(value: string): this;\n");
		builder.append("  name(language: string, value: string): this;\n");
		builder.append("  description(value: string): this;\n");
		builder.append("  description(language: string, value: string): this;\n");
		builder.append("  slot(slotNumber: number, value: string): this;\n");
		builder.append("  slot(language: string, slotNumber: number, value: string): this;\n");
		builder.append("  localizationKey(value: string): this;\n");
		builder.append("  slots(values: hp_TetraSlotKey | hp_TetraSlotKey[]): this;\n");
		builder.append("  slots(...values: hp_TetraSlotKey[]): this;\n");
		builder.append("  addSlot(value: hp_TetraSlotKey): this;\n");
		builder.append("  keySuffixes(values: string | string[]): this;\n");
		builder.append("  addKeySuffix(value: string): this;\n");
		builder.append("  materialSlotCount(value: number): this;\n");
		builder.append("  repair(): this;\n");
		builder.append("  repair(value: boolean): this;\n");
		builder.append("  hone(): this;\n");
		builder.append("  hone(value: boolean): this;\n");
		builder.append("  requirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicBuilder>;\n");
		builder.append("  requirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicBuilder>) => void): this;\n");
		builder.append("  materialRevealSlot(value: number): this;\n");
		builder.append("  displayType(value: hp_TetraSchematicDisplayType): this;\n");
		builder.append("  rarity(value: hp_TetraSchematicRarity): this;\n");
		builder.append("  glyph(value: hp_TetraGlyph): this;\n");
		builder.append("  glyph(textureX: number, textureY: number): this;\n");
		builder.append("  glyph(textureLocation: string, textureX: number, textureY: number): this;\n");
		builder.append("  translation(value: Record<string, any>): this;\n");
		builder.append("  preview(value: hp_TetraSchematicPreview): this;\n");
		builder.append("  applicableMaterials(values: string | string[]): this;\n");
		builder.append("  addApplicableMaterial(value: string): this;\n");
		builder.append("  outcomes(values: hp_TetraSchematicOutcome[]): this;\n");
		builder.append("  addOutcome(): hp_TetraSchematicOutcomeBuilder;\n");
		builder.append("  addOutcome(callback: (outcome: hp_TetraSchematicOutcomeBuilder) => void): this;\n");
		builder.append("  outcomeData(value: hp_TetraSchematicOutcome): this;\n");
		builder.append("}\n\n");

		// module<K> ties the variant parameter to the chosen module through
		// hp_TetraModuleVariantFor, so passing a known module key literal limits variant
		// suggestions to that module.
		builder.append("declare interface hp_TetraSchematicOutcomeBuilder {\n");
		builder.append("  data(data: hp_TetraSchematicOutcome): this;\n");
		builder.append("  merge(data: hp_TetraSchematicOutcome): this;\n");
		builder.append("  materials(values: hp_TetraMaterialReference | hp_TetraMaterialReference[]): this;\n");
		builder.append("  addMaterialReference(value: hp_TetraMaterialReference): this;\n");
		builder.append("  item(value: hp_TetraItemId): this;\n");
		builder.append("  item(value: hp_TetraItemId, count: number): this;\n");
		builder.append("  items(values: hp_TetraItemId[]): this;\n");
		builder.append("  itemTag(value: hp_TetraItemTag): this;\n");
		builder.append("  ingredientCount(value: number): this;\n");
		builder.append("  ingredientNbt(value: string | Record<string, any>): this;\n");
		builder.append("  ingredient(value: hp_TetraIngredientDefinition): this;\n");
		builder.append("  ingredient(value: string, count: number): this;\n");
		builder.append("  ingredient(value: string, options: hp_TetraSchematicIngredientOptions): this;\n");
		builder.append("  ingredient(value: hp_TetraIngredientDefinition, options: hp_TetraSchematicIngredientOptions): this;\n");
		builder.append("  materialSlot(value: number): this;\n");
		builder.append("  experienceCost(value: number): this;\n");
		builder.append("  countFactor(value: number): this;\n");
		builder.append("  countOffset(value: number): this;\n");
		builder.append("  toolFactor(value: number): this;\n");
		builder.append("  toolOffset(value: number): this;\n");
		builder.append("  requiredTools(value: hp_TetraRequiredTools): this;\n");
		builder.append("  requiredTool(key: string, value: number | string): this;\n");
		builder.append("  module<K extends hp_TetraModuleKey>(value: K, variant: hp_TetraModuleVariantFor<K>): this;\n");
		builder.append("  improvements(value: hp_TetraMaterialImprovements): this;\n");
		builder.append("  improvement(key: hp_TetraMaterialImprovementKey, level: number): this;\n");
		builder.append("  hidden(): this;\n");
		builder.append("  hidden(value: boolean): this;\n");
		builder.append("  done(): hp_TetraSchematicBuilder;\n");
		builder.append("}\n\n");

		// Each nested requirement wraps the parent type once more, so done() unwinds one level at
		// a time. Example: schematic.requirement() gives Builder<SchematicBuilder>;
		// .addRequirement() gives Builder<Builder<SchematicBuilder>>; done() returns
		// Builder<SchematicBuilder>, and a second done() returns hp_TetraSchematicBuilder.
		builder.append("declare interface hp_TetraSchematicRequirementBuilder<TParent = any> {\n");
		builder.append("  data(data: hp_TetraSchematicRequirement): this;\n");
		builder.append("  merge(data: hp_TetraSchematicRequirement): this;\n");
		builder.append("  type(value: hp_TetraRequirementType): this;\n");
		builder.append("  and(): this;\n");
		builder.append("  or(): this;\n");
		builder.append("  not(): this;\n");
		builder.append("  never(): this;\n");
		builder.append("  slot(value: hp_TetraSlotKey): this;\n");
		builder.append("  module<K extends hp_TetraModuleKey>(value: K, variant: hp_TetraModuleVariantFor<K>): this;\n");
		builder.append("  material(value: hp_TetraMaterialKey | string): this;\n");
		builder.append("  acceptsImprovement(value: hp_TetraMaterialImprovementKey): this;\n");
		builder.append("  acceptsImprovement(value: hp_TetraMaterialImprovementKey, level: number): this;\n");
		builder.append("  hasImprovement(value: hp_TetraMaterialImprovementKey): this;\n");
		builder.append("  hasImprovement(value: hp_TetraMaterialImprovementKey, level: hp_TetraIntegerPredicate): this;\n");
		builder.append("  aspect(value: string): this;\n");
		builder.append("  aspect(value: string, level: hp_TetraIntegerPredicate): this;\n");
		builder.append("  featureFlag(value: string): this;\n");
		builder.append("  perk(value: string): this;\n");
		builder.append("  perk(value: string, level: hp_TetraIntegerPredicate): this;\n");
		builder.append("  locked(value: string): this;\n");
		builder.append("  flag(value: string): this;\n");
		builder.append("  feature(value: string): this;\n");
		builder.append("  key(value: string): this;\n");
		builder.append("  improvement(value: hp_TetraMaterialImprovementKey): this;\n");
		builder.append("  level(value: hp_TetraIntegerPredicate): this;\n");
		builder.append("  level(min: number, max: number): this;\n");
		builder.append("  requirements(values: hp_TetraSchematicRequirement[]): this;\n");
		builder.append("  addRequirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>;\n");
		builder.append("  addRequirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>) => void): this;\n");
		builder.append("  requirement(): hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>;\n");
		builder.append("  requirement(callback: (requirement: hp_TetraSchematicRequirementBuilder<hp_TetraSchematicRequirementBuilder<TParent>>) => void): this;\n");
		builder.append("  done(): TParent;\n");
		builder.append("}\n\n");

		// Event object passed to the register and queue callbacks. The keyed overloads suggest
		// known keys. material also has a category-plus-key form that takes plain strings, and
		// data and entry accept any name from hp_TetraDataDirectory with an untyped key.
		builder.append("declare interface hp_TetraDataRegistryEventJS {\n");
		builder.append("  material(key: hp_TetraMaterialKey): hp_TetraMaterialBuilder;\n");
		builder.append("  material(key: hp_TetraMaterialKey, data: Record<string, any>): hp_TetraMaterialBuilder;\n");
		builder.append("  material(category: string, key: string): hp_TetraMaterialBuilder;\n");
		builder.append("  material(category: string, key: string, data: Record<string, any>): hp_TetraMaterialBuilder;\n");
		builder.append("  module(key: hp_TetraModuleKey): hp_TetraModuleBuilder;\n");
		builder.append("  module(key: hp_TetraModuleKey, data: Record<string, any>): hp_TetraModuleBuilder;\n");
		// improvement() takes no key argument, unlike the other keyed factories; path,
		// improvementKey and level are available on the returned builder.
		builder.append("  improvement(): hp_TetraImprovementBuilder;\n");
		builder.append("  schematic(key: hp_TetraSchematicKey): hp_TetraSchematicBuilder;\n");
		builder.append("  schematic(key: hp_TetraSchematicKey, data: Record<string, any>): hp_TetraSchematicBuilder;\n");
		builder.append("  data(directory: hp_TetraDataDirectory, key: string): hp_TetraDataBuilder;\n");
		builder.append("  data(directory: hp_TetraDataDirectory, key: string, data: Record<string, any> | any[]): hp_TetraDataBuilder;\n");
		builder.append("  entry(directory: hp_TetraDataDirectory, key: string): hp_TetraDataBuilder;\n");
		builder.append("  entry(directory: hp_TetraDataDirectory, key: string, data: Record<string, any> | any[]): hp_TetraDataBuilder;\n");
		builder.append("  lang(fullKey: string, value: string): this;\n");
		builder.append("  lang(language: string, fullKey: string, value: string): this;\n");
		builder.append("}\n\n");

		// Global event entry points; both take the same callback type, which receives
		// hp_TetraDataRegistryEventJS.
		builder.append("declare namespace hp_TetraDataEvents {\n");
		builder.append("  function register(callback: (event: hp_TetraDataRegistryEventJS) => void): void;\n");
		builder.append("  function queue(callback: (event: hp_TetraDataRegistryEventJS) => void): void;\n");
		builder.append("}\n");

		return builder.toString();
	}

	/**
	 * Renders a collection as quoted literals joined by " | ", always ending with the open type
	 * (string & {}); null or empty input yields only (string & {}). The iteration order is kept,
	 * so sorted sets give sorted unions. Example: [a, b] becomes "a" | "b" | (string & {}).
	 */
	private static String toUnion(Collection<String> values) {
		if (values == null || values.isEmpty()) {
			return "(string & {})";
		}
		StringJoiner joiner = new StringJoiner(" | ");
		for (String value : values) {
			// Each value is escaped, so a backslash or quote inside a key cannot end the literal
			// early.
			joiner.add("\"" + escape(value) + "\"");
		}
		joiner.add("(string & {})");
		return joiner.toString();
	}

	/**
	 * Builds an object type literal with one property per module key, each mapped to that module's
	 * variant union from toUnion. Null or blank module keys are skipped, and a module with no
	 * entry in variantsByModule maps to (string & {}). Example: modules [sword/blade] with
	 * variants {iron} give { "sword/blade": "iron" | (string & {}) }; no modules give { }.
	 */
	private static String toModuleVariantMap(Map<String, ? extends Collection<String>> variantsByModule, Collection<String> moduleKeys) {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		boolean wroteAny = false;
		if (moduleKeys != null) {
			for (String moduleKey : moduleKeys) {
				if (moduleKey == null || moduleKey.isBlank()) {
					continue;
				}
				// The separator goes only between written entries, so skipped keys never leave a
				// stray "; ".
				if (wroteAny) {
					builder.append("; ");
				}
				Collection<String> variants = variantsByModule == null ? null : variantsByModule.get(moduleKey);
				builder.append("\"").append(escape(moduleKey)).append("\": ").append(toUnion(variants));
				wroteAny = true;
			}
		}
		// Pads the closing brace to match the opening "{ " only when entries exist; an empty
		// result stays "{ }".
		if (wroteAny) {
			builder.append(" ");
		}
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Turns keys into tetra:-namespaced references plus every folder prefix they contain. Each key
	 * is first passed through TetraDataUtil.normalizeKey, and null or blank keys are skipped.
	 * Example: a normalized key a/b/c adds tetra:a/b/c, tetra:a/ and tetra:a/b/; a key with no
	 * slash adds only itself.
	 */
	private static SortedSet<String> buildKeyReferences(Collection<String> keys) {
		SortedSet<String> references = new TreeSet<>();
		if (keys == null) {
			return references;
		}

		// Folder prefixes are gathered separately and merged at the end; the final TreeSet sorts
		// them together with the full keys and drops duplicates.
		LinkedHashSet<String> folders = new LinkedHashSet<>();
		for (String key : keys) {
			if (key == null || key.isBlank()) {
				continue;
			}
			String normalized = TetraDataUtil.normalizeKey(key);
			references.add("tetra:" + normalized);

			// Visits each / in turn; the substring includes the slash, so every recorded prefix
			// ends in /.
			int separator = normalized.indexOf('/');
			while (separator >= 0) {
				folders.add("tetra:" + normalized.substring(0, separator + 1));
				separator = normalized.indexOf('/', separator + 1);
			}
		}
		references.addAll(folders);
		return references;
	}

	/**
	 * Like buildKeyReferences, but with no tetra: prefix and no full keys: only folder prefixes
	 * ending in /, computed from TetraDataUtil.normalizeVariantKey. Example: sword/edge/sharp
	 * yields sword/ and sword/edge/; a key without a slash adds nothing.
	 */
	private static SortedSet<String> buildFolderPaths(Collection<String> keys) {
		SortedSet<String> folders = new TreeSet<>();
		if (keys == null) {
			return folders;
		}
		for (String key : keys) {
			if (key == null || key.isBlank()) {
				continue;
			}
			String normalized = TetraDataUtil.normalizeVariantKey(key);
			int separator = normalized.indexOf('/');
			while (separator >= 0) {
				folders.add(normalized.substring(0, separator + 1));
				separator = normalized.indexOf('/', separator + 1);
			}
			// A key that itself ends in / is kept as a folder path; the TreeSet absorbs the
			// duplicate when the loop has already added it.
			if (normalized.endsWith("/")) {
				folders.add(normalized);
			}
		}
		return folders;
	}

	/**
	 * Escapes backslashes before quotes, so the backslash added for a quote is not doubled again.
	 * Example: a"b becomes a\"b, and a\b becomes a\\b.
	 */
	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
