/*
 * Exposes a KubeJS event whose methods create fluent builders that edit the JSON data of scripted
 * Tetra entries and register translations, all tied to one registry scope. Each top-level builder
 * wraps a ScriptedTetraEntry that TetraScriptRegistry.entry returns for a directory such as
 * materials, modules, improvements or schematics. It writes into that entry's data on demand
 * through objectData. Child builders for variants, improvement levels, extracts, outcomes and
 * requirements each hold a JsonObject already attached to the parent's tree, edit it in place, and
 * hand control back through done(). The static helpers at the bottom repeat the builder helpers
 * for those attached objects.
 */
package com.hp.tetra_data_kubejs.kube.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.tetra_data_kubejs.data.JsonMergeUtil;
import com.hp.tetra_data_kubejs.data.ScriptedTetraEntry;
import com.hp.tetra_data_kubejs.data.TetraColorUtil;
import com.hp.tetra_data_kubejs.data.TetraDataUtil;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The event object handed to scripts. Its only state is the scope, which every builder and
 * translation call it makes passes on to TetraScriptRegistry, so entries and translations land in
 * that scope.
 */
public class TetraDataRegistryEventJS extends EventJS {
    /**
     * Fixed at construction. Builders receive the same value, so their own lang() and remap calls
     * address the same scope as the event.
     */
    private final TetraScriptRegistry.Scope scope;

    /**
     * Events built without an explicit scope register into STARTUP.
     */
    public TetraDataRegistryEventJS() {
        this(TetraScriptRegistry.Scope.STARTUP);
    }

    public TetraDataRegistryEventJS(TetraScriptRegistry.Scope scope) {
        this.scope = scope;
    }

    /**
     * Each call asks TetraScriptRegistry.entry for the "materials" entry under this key and wraps
     * it in a new builder. Two calls with the same key give two builders over whatever entry the
     * registry returns for that key. A builder keeps no state besides the scope and the entry.
     */
    public MaterialBuilder material(String key) {
        return new MaterialBuilder(scope, TetraScriptRegistry.entry(scope, "materials", key));
    }

    /**
     * Builds the entry key as category/key through materialPath, then writes the raw category
     * argument into the data's category field. For example, category "metal" and key "iron" give
     * the entry key "metal/iron" when normalizeKey leaves both unchanged, plus category "metal".
     * The category() call also runs MaterialBuilder.objectData, so the default fields are filled
     * at once.
     */
    public MaterialBuilder material(String category, String key) {
        return material(materialPath(category, key)).category(category);
    }

    /**
     * The merge runs after the builder exists. MaterialBuilder.normalizeJson therefore checks that
     * the data is an object, and the override of merge then fills the defaults.
     */
    public MaterialBuilder material(String key, Object data) {
        return material(key).merge(data);
    }

    /**
     * Combines the category path form with a merge. The category field is written before the
     * merge, so a category in the merged data can replace it, depending on entry.merge.
     */
    public MaterialBuilder material(String category, String key, Object data) {
        return material(category, key).merge(data);
    }

    /**
     * Module data gets no default fields. Only what setters or merge write appears in it.
     */
    public ModuleBuilder module(String key) {
        return new ModuleBuilder(scope, TetraScriptRegistry.entry(scope, "modules", key));
    }

    public ModuleBuilder module(String key, Object data) {
        return module(key).merge(data);
    }

    /**
     * Shared by improvement(). The key serves both as the entry key and as the fallback
     * translation key while the data has no "key" field.
     */
    private ImprovementBuilder improvementAtPath(String key) {
        return new ImprovementBuilder(scope, TetraScriptRegistry.entry(scope, "improvements", key));
    }

    /**
     * Builds a unique entry key from a random UUID with its dashes removed, so each call gets a
     * distinct key. Scripts give the entry a stable identity afterwards with improvementKey() or
     * path(); both move any name and description translations already registered.
     */
    public ImprovementBuilder improvement() {
        return improvementAtPath("shared/_generated/improvement_" + UUID.randomUUID().toString().replace("-", ""));
    }

    public SchematicBuilder schematic(String key) {
        return new SchematicBuilder(scope, TetraScriptRegistry.entry(scope, "schematics", key));
    }

    /**
     * Schematic data must be an object; SchematicBuilder.normalizeJson rejects anything else
     * before the merge.
     */
    public SchematicBuilder schematic(String key, Object data) {
        return schematic(key).merge(data);
    }

    /**
     * Lets scripts target any data directory. GenericBuilder accepts any JSON shape and only
     * copies it, so no defaults or type checks apply.
     */
    public GenericBuilder data(String directory, String key) {
        return new GenericBuilder(scope, TetraScriptRegistry.entry(scope, directory, key));
    }

    public GenericBuilder data(String directory, String key, Object data) {
        return data(directory, key).merge(data);
    }

    /**
     * Alias of data() with identical behavior.
     */
    public GenericBuilder entry(String directory, String key) {
        return data(directory, key);
    }

    public GenericBuilder entry(String directory, String key, Object data) {
        return data(directory, key, data);
    }

    /**
     * Registers a translation in DEFAULT_LANGUAGE under exactly the key given. No key is derived.
     */
    public TetraDataRegistryEventJS lang(String fullKey, String value) {
        return lang(TetraDataUtil.DEFAULT_LANGUAGE, fullKey, value);
    }

    /**
     * Returns the event rather than a builder, so translation calls can be chained on the event
     * itself.
     */
    public TetraDataRegistryEventJS lang(String language, String fullKey, String value) {
        TetraScriptRegistry.addTranslation(scope, language, fullKey, value);
        return this;
    }

    /**
     * Turns debug output on for this scope only. TetraScriptRegistry.setDebugOutput decides what
     * that output contains.
     */
    public TetraDataRegistryEventJS debugOutput() {
        return debugOutput(true);
    }

    public TetraDataRegistryEventJS debugOutput(boolean enabled) {
        TetraScriptRegistry.setDebugOutput(scope, enabled);
        return this;
    }

    public TetraDataRegistryEventJS verboseOutput() {
        return verboseOutput(true);
    }

    /**
     * Uses the same switch as debugOutput(enabled); there is no separate verbose level.
     */
    public TetraDataRegistryEventJS verboseOutput(boolean enabled) {
        return debugOutput(enabled);
    }

    /**
     * Builder for arbitrary directories. It adds no typed setters and inherits merge, replace,
     * copyFrom and lang from AbstractBuilder.
     */
    public static class GenericBuilder extends AbstractBuilder<GenericBuilder> {
        protected GenericBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        @Override
        protected GenericBuilder self() {
            return this;
        }

        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            // Any JSON kind passes, including arrays and primitives. The deep copy means the
            // element given to entry.merge is not the same JsonElement object the caller passed.
            return json.deepCopy();
        }
    }

    /**
     * Builder for material entries. Every access through objectData also fills in any missing key,
     * textures, primary, secondary and tertiary fields, plus category when the entry key contains
     * a slash. So any setter that writes data leaves those fields present.
     */
    public static class MaterialBuilder extends AbstractBuilder<MaterialBuilder> {
        protected MaterialBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        @Override
        public MaterialBuilder merge(Object data) {
            super.merge(data);
            if (entry.getData() != null && entry.getData().isJsonObject()) {
                objectData();
            }
            return this;
        }

        public MaterialBuilder name(String value) {
            return name(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Always writes the material's name translation. It also seeds the prefix translation with
         * the same text when hasTranslation reports none for that language. A prefix() call made
         * after name() therefore overwrites the seeded value, and one made before name() is kept.
         */
        public MaterialBuilder name(String language, String value) {
            lang(language, TetraDataUtil.materialNameKey(entry.getKey()), value);
            String prefixKey = TetraDataUtil.materialPrefixKey(entry.getKey());
            if (!TetraScriptRegistry.hasTranslation(scope, language, prefixKey)) {
                lang(language, prefixKey, value);
            }
            return self();
        }

        public MaterialBuilder prefix(String value) {
            return prefix(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Unlike name(), writes the prefix key without checking for an existing translation.
         */
        public MaterialBuilder prefix(String language, String value) {
            return lang(language, TetraDataUtil.materialPrefixKey(entry.getKey()), value);
        }

        public MaterialBuilder category(String value) {
            return set("category", value);
        }

        /**
         * The no-argument form hides both the material and its outcomes.
         */
        public MaterialBuilder hidden() {
            return hidden(true, true);
        }

        /**
         * One flag drives both fields. Use the two-argument form to set them apart.
         */
        public MaterialBuilder hidden(boolean value) {
            return hidden(value, value);
        }

        /**
         * Writes two separate boolean fields, so a material can be hidden while its outcomes stay
         * visible, or the reverse.
         */
        public MaterialBuilder hidden(boolean hidden, boolean hiddenOutcomes) {
            set("hidden", hidden);
            set("hiddenOutcomes", hiddenOutcomes);
            return self();
        }

        /**
         * Stored as a double field; nothing else depends on it here.
         */
        public MaterialBuilder durability(double value) {
            return set("durability", value);
        }

        /**
         * Stored as the integrityGain and integrityCost fields.
         */
        public MaterialBuilder integrity(double gain, double cost) {
            return integrityValues(gain, cost);
        }

        /**
         * Array form for scripts. requireArray rejects anything that is not an array of exactly
         * two elements, and each element is read with getAsDouble, so a non-numeric element fails
         * at that call.
         */
        public MaterialBuilder integrity(Object values) {
            JsonArray array = requireArray(values, 2, "integrity()");
            return integrityValues(array.get(0).getAsDouble(), array.get(1).getAsDouble());
        }

        /**
         * Overwrites the zero defaults objectData inserts for the three stats.
         */
        public MaterialBuilder stats(double primary, double secondary, double tertiary) {
            return statValues(primary, secondary, tertiary);
        }

        /**
         * Expects exactly three numbers, stored in order as primary, secondary and tertiary. For
         * example, [5, 2, 1] sets primary 5, secondary 2 and tertiary 1, replacing the zero
         * defaults.
         */
        public MaterialBuilder stats(Object values) {
            JsonArray array = requireArray(values, 3, "stats()");
            return statValues(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
        }

        /**
         * Stored as an integer field.
         */
        public MaterialBuilder magicCapacity(int value) {
            return set("magicCapacity", value);
        }

        /**
         * toolValues keeps the level as a number when it is a Number and stores its text
         * otherwise.
         */
        public MaterialBuilder tool(Object level, double efficiency) {
            return toolValues(level, efficiency);
        }

        /**
         * Element 0 may be a number or a string. A JSON number becomes a Double, so toolValues
         * stores it as a number; anything else goes through getAsString. For example, ["wood",
         * 1.5] keeps the level as text, while [2, 1.5] stores the level 2.0 as a number.
         */
        public MaterialBuilder tool(Object values) {
            JsonArray array = requireArray(values, 2, "tool()");
            JsonElement level = array.get(0);
            Object normalizedLevel = level.isJsonPrimitive() && level.getAsJsonPrimitive().isNumber()
                ? level.getAsDouble() : level.getAsString();
            return toolValues(normalizedLevel, array.get(1).getAsDouble());
        }

        /**
         * Accepts an object, one ['key', value] pair, or several pairs; normalizeEntries folds
         * them into one object. Passing no arguments removes the field.
         */
        public MaterialBuilder effects(Object... values) {
            return setEntries("effects", "effects()", values);
        }

        /**
         * Same folding rules as effects(); the resulting object replaces the whole attributes
         * field.
         */
        public MaterialBuilder attributes(Object... values) {
            return setEntries("attributes", "attributes()", values);
        }

        /**
         * Copied as JSON without any shape check. A null value removes the field.
         */
        public MaterialBuilder aspects(Object value) {
            return setJson("aspects", value);
        }

        /**
         * Stored verbatim under improvements. Unlike ModuleBuilder.improvements, there is no
         * string-list handling.
         */
        public MaterialBuilder improvements(Object value) {
            return setJson("improvements", value);
        }

        /**
         * All item shortcuts go through ingredient(). A leading # in the string selects a tag
         * instead of an item.
         */
        public MaterialBuilder item(String value) {
            return ingredient(value);
        }

        /**
         * Count goes through the options object, so it survives the reset that a plain string
         * definition performs.
         */
        public MaterialBuilder item(String value, int count) {
            return ingredient(value, count);
        }

        /**
         * An array becomes the items list; a string or an object follows the ingredient() rules.
         */
        public MaterialBuilder items(Object values) {
            return ingredient(values);
        }

        /**
         * Adds the # prefix that applyIngredientString strips again. The value ends up in
         * material.tag, and any material.items is removed.
         */
        public MaterialBuilder itemTag(String value) {
            return ingredient("#" + value);
        }

        /**
         * Stores the NBT as a plain string on the material object. A later ingredient() call with
         * a string or array definition removes it again, so call this after choosing the item.
         */
        public MaterialBuilder itemNbt(String value) {
            JsonObject material = nestedObject("material");
            material.addProperty("nbt", value);
            return self();
        }

        /**
         * Follows the same ordering rule as itemNbt. String and array definitions passed to
         * ingredient() clear count, so set count afterwards or through ingredient's options.
         */
        public MaterialBuilder count(int value) {
            JsonObject material = nestedObject("material");
            material.addProperty("count", value);
            return self();
        }

        /**
         * The cast selects ingredient(Object, Object) with no options. Without the cast the call
         * would resolve to ingredient(String, Object).
         */
        public MaterialBuilder ingredient(String value) {
            return ingredient((Object) value, null);
        }

        /**
         * Count is passed as an options object, so it is applied after the definition, which for a
         * plain string clears count first. For example, ingredient("#ores", 4) gives material
         * {tag: "ores", count: 4}.
         */
        public MaterialBuilder ingredient(String value, int count) {
            JsonObject options = new JsonObject();
            options.addProperty("count", count);
            return ingredient(value, options);
        }

        /**
         * The cast is required. Without it this overload would call itself and never return.
         */
        public MaterialBuilder ingredient(String value, Object options) {
            return ingredient((Object) value, options);
        }

        /**
         * Entry point for arrays and objects coming from scripts; no options are applied.
         */
        public MaterialBuilder ingredient(Object value) {
            return ingredient(value, null);
        }

        /**
         * A null or JSON-null definition deletes the whole material object. Otherwise the
         * definition is applied first and the options second, so options override any count or nbt
         * the definition set. Both inputs are converted with JsonIO.of before either is inspected.
         */
        public MaterialBuilder ingredient(Object value, Object options) {
            JsonElement definition = JsonIO.of(value);
            JsonElement extraOptions = JsonIO.of(options);
            if (definition == null || definition.isJsonNull()) {
                objectData().remove("material");
                return self();
            }

            JsonObject material = nestedObject("material");
            applyIngredientDefinition(material, definition);
            applyIngredientOptions(material, extraOptions);
            return self();
        }

        /**
         * Stored under requiredTools as given. Null removes the field.
         */
        public MaterialBuilder requires(Object value) {
            return setJson("requiredTools", value);
        }

        /**
         * One string becomes a one-element array. An array has its elements copied without type
         * checks. An object is rejected.
         */
        public MaterialBuilder tags(Object values) {
            return setStringArrayLike("tags", values);
        }

        /**
         * Appends to the tags array, creating it when absent. Duplicates are not filtered.
         */
        public MaterialBuilder addTag(String value) {
            return addString("tags", value);
        }

        /**
         * Sets the glyph tint, and also the texture tint when none exists yet, so glyphTint alone
         * colors both. For example, glyphTint(a) then textureTint(b) gives glyph a and texture b.
         * The reverse order gives the same result, since each setter fills the other side only
         * when it is missing.
         */
        public MaterialBuilder glyphTint(String value) {
            // Resolved once and reused for both fields, so both hold the same value
            // TetraColorUtil.resolve returned.
            String resolved = TetraColorUtil.resolve(value);
            setNested("tints", "glyph", resolved);
            JsonObject tints = nestedObject("tints");
            if (!tints.has("texture")) {
                tints.addProperty("texture", resolved);
            }
            return self();
        }

        /**
         * Mirror of glyphTint. It seeds glyph only when glyph is absent.
         */
        public MaterialBuilder textureTint(String value) {
            String resolved = TetraColorUtil.resolve(value);
            setNested("tints", "texture", resolved);
            JsonObject tints = nestedObject("tints");
            if (!tints.has("glyph")) {
                tints.addProperty("glyph", resolved);
            }
            return self();
        }

        public MaterialBuilder tint(String value) {
            return tint(value, value);
        }

        /**
         * Overwrites both tints without the missing-field check the single-sided setters use.
         */
        public MaterialBuilder tint(String glyph, String texture) {
            JsonObject tints = nestedObject("tints");
            tints.addProperty("glyph", TetraColorUtil.resolve(glyph));
            tints.addProperty("texture", TetraColorUtil.resolve(texture));
            return self();
        }

        /**
         * Replaces the textures array, including the ["default"] entry objectData inserts when
         * textures is missing.
         */
        public MaterialBuilder textures(Object values) {
            return setStringArrayLike("textures", values);
        }

        /**
         * Appends to textures. On a fresh material, arrayData runs objectData, which has already
         * inserted "default", so the first addTexture gives ["default", value].
         */
        public MaterialBuilder addTexture(String value) {
            return addString("textures", value);
        }

        /**
         * Same array rules as tags(); addTextureOverride appends one string.
         */
        public MaterialBuilder textureOverrides(Object values) {
            return setStringArrayLike("textureOverrides", values);
        }

        public MaterialBuilder addTextureOverride(String value) {
            return addString("textureOverrides", value);
        }

        /**
         * The no-argument form enables the flag.
         */
        public MaterialBuilder tintOverrides() {
            return tintOverrides(true);
        }

        public MaterialBuilder tintOverrides(boolean value) {
            return set("tintOverrides", value);
        }

        public MaterialBuilder experienceCost(double value) {
            return set("experienceCost", value);
        }

        /**
         * Same array rules as tags(); addFeature appends one string.
         */
        public MaterialBuilder features(Object values) {
            return setStringArrayLike("features", values);
        }

        public MaterialBuilder addFeature(String value) {
            return addString("features", value);
        }

        @Override
        protected MaterialBuilder self() {
            return this;
        }

        /**
         * Called by every setter and helper, so it is also where defaults are applied. Fields
         * already present, whether from merge or from earlier setters, are left as they are.
         */
        @Override
        protected JsonObject objectData() {
            JsonObject json = super.objectData();
            // The stored key is the suffix that TetraDataUtil.materialKeySuffix derives from the
            // entry key, not the full path.
            if (!json.has("key")) {
                json.addProperty("key", materialDataKey());
            }
            // Filled only when the entry key has a slash. A key without one gets no category
            // field.
            if (!json.has("category")) {
                String inferredCategory = materialCategoryKey();
                if (inferredCategory != null) {
                    json.addProperty("category", inferredCategory);
                }
            }
            // Textures default to a single "default" entry.
            if (!json.has("textures")) {
                JsonArray textures = new JsonArray();
                textures.add("default");
                json.add("textures", textures);
            }
            // The three stat fields start at 0, so the data carries them even when stats() is
            // never called.
            if (!json.has("primary")) {
                json.addProperty("primary", 0);
            }
            if (!json.has("secondary")) {
                json.addProperty("secondary", 0);
            }
            if (!json.has("tertiary")) {
                json.addProperty("tertiary", 0);
            }
            return json;
        }

        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            // Materials must be objects. Arrays or primitives fail before anything is merged.
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("material() data must be a json object");
            }
            return json.deepCopy();
        }

        /**
         * Depends only on the entry key, so it gives the same value on every call.
         */
        private String materialDataKey() {
            return TetraDataUtil.materialKeySuffix(entry.getKey());
        }

        /**
         * Takes everything before the last slash of the normalized key and lowercases it. For
         * example, a normalized key "Metal/Iron" gives "metal", "a/b/c" gives "a/b", and "iron"
         * with no slash gives null, so no category is written.
         */
        private String materialCategoryKey() {
            String normalizedKey = TetraDataUtil.normalizeKey(entry.getKey());
            int separatorIndex = normalizedKey.lastIndexOf('/');
            return separatorIndex >= 0 ? normalizedKey.substring(0, separatorIndex).toLowerCase(Locale.ROOT) : null;
        }

        /**
         * Writes both integrity fields through set, so both trigger the objectData defaults.
         */
        private MaterialBuilder integrityValues(double gain, double cost) {
            set("integrityGain", gain);
            set("integrityCost", cost);
            return self();
        }

        private MaterialBuilder statValues(double primary, double secondary, double tertiary) {
            set("primary", primary);
            set("secondary", secondary);
            set("tertiary", tertiary);
            return self();
        }

        /**
         * Numbers keep their numeric type. Any other value, including a string, is stored as its
         * String.valueOf text.
         */
        private MaterialBuilder toolValues(Object level, double efficiency) {
            if (level instanceof Number number) {
                set("toolLevel", number);
            } else {
                set("toolLevel", String.valueOf(level));
            }
            set("toolEfficiency", efficiency);
            return self();
        }

        /**
         * Rewrites the material object from a definition. Primitive and array forms set items or
         * tag and then drop count and nbt, so those two forms always reset both fields. An object
         * form uses the first of item, items or tag, then sets count and nbt from the object,
         * removing whichever the object lacks.
         */
        private void applyIngredientDefinition(JsonObject material, JsonElement definition) {
            if (definition.isJsonPrimitive()) {
                applyIngredientString(material, definition.getAsString());
                material.remove("count");
                material.remove("nbt");
                return;
            }

            // Array form: the elements become item strings and any tag is removed.
            if (definition.isJsonArray()) {
                material.add("items", copyStringArray(definition.getAsJsonArray(), "ingredient()"));
                material.remove("tag");
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (!definition.isJsonObject()) {
                throw new IllegalArgumentException("ingredient() expects a string, array, or object");
            }

            JsonObject json = definition.getAsJsonObject();

            // Precedence is item, then items, then tag. An object holding more than one of them
            // uses only the first one found.
            if (json.has("item")) {
                applyIngredientString(material, json.get("item").getAsString());
            } else if (json.has("items")) {
                JsonElement items = json.get("items");
                if (!items.isJsonArray()) {
                    throw new IllegalArgumentException("ingredient().items must be an array of strings");
                }
                material.add("items", copyStringArray(items.getAsJsonArray(), "ingredient().items"));
                material.remove("tag");
            } else if (json.has("tag")) {
                applyIngredientTag(material, json.get("tag").getAsString());
            } else {
                throw new IllegalArgumentException("ingredient() object must contain item, items, or tag");
            }

            // A count or nbt missing from the object removes that field instead of keeping an
            // earlier value.
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * Options are applied after the definition. A number sets only count. An object sets count
         * and nbt together, so an options object without nbt clears nbt. Any other kind, including
         * strings and arrays, throws.
         */
        private void applyIngredientOptions(JsonObject material, JsonElement options) {
            if (options == null || options.isJsonNull()) {
                return;
            }

            if (options.isJsonPrimitive()) {
                // Only JSON numbers count as a count. String or boolean primitives are rejected.
                if (!options.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("ingredient() options must be a count number or object");
                }
                material.addProperty("count", options.getAsInt());
                return;
            }

            if (!options.isJsonObject()) {
                throw new IllegalArgumentException("ingredient() options must be a count number or object");
            }

            JsonObject json = options.getAsJsonObject();
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * A string starting with # becomes a tag without the #; any other string becomes a
         * one-item items array. Each branch removes the other field, so items and tag never
         * coexist after this call.
         */
        private void applyIngredientString(JsonObject material, String value) {
            if (value.startsWith("#")) {
                applyIngredientTag(material, value.substring(1));
                return;
            }

            JsonArray items = new JsonArray();
            items.add(value);
            material.add("items", items);
            material.remove("tag");
        }

        /**
         * Setting a tag clears any items list.
         */
        private void applyIngredientTag(JsonObject material, String tag) {
            material.addProperty("tag", tag);
            material.remove("items");
        }

        /**
         * Null or JSON null removes the field. Count is read with getAsInt, so 2.7 is stored as 2.
         * nbt is stored as its string form, so a JSON object given for nbt fails at getAsString.
         */
        private void applyIngredientField(JsonObject material, String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                material.remove(key);
                return;
            }

            if ("count".equals(key)) {
                material.addProperty(key, value.getAsInt());
                return;
            }

            material.addProperty(key, value.getAsString());
        }

        /**
         * Accepts any primitive, so numbers and booleans become strings. A nested array or object
         * throws with the caller's method name in the message.
         */
        private JsonArray copyStringArray(JsonArray source, String methodName) {
            JsonArray items = new JsonArray();
            for (JsonElement element : source) {
                if (!element.isJsonPrimitive()) {
                    throw new IllegalArgumentException(methodName + " expects strings only");
                }
                items.add(element.getAsString());
            }
            return items;
        }

    }

    /**
     * Builder for module entries. Data must be an object, and variants are built as an array of
     * child objects.
     */
    public static class ModuleBuilder extends AbstractBuilder<ModuleBuilder> {
        protected ModuleBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public ModuleBuilder name(String value) {
            return name(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Always writes the module name. Like MaterialBuilder.name, it also seeds the module's
         * material-name translation with the same text when none exists for that language.
         */
        public ModuleBuilder name(String language, String value) {
            lang(language, TetraDataUtil.moduleNameKey(entry.getKey()), value);
            String materialNameKey = TetraDataUtil.moduleMaterialNameKey(entry.getKey());
            if (!TetraScriptRegistry.hasTranslation(scope, language, materialNameKey)) {
                lang(language, materialNameKey, value);
            }
            return self();
        }

        public ModuleBuilder materialName(String value) {
            return materialName(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Writes the material-name key without checking for an existing translation, replacing
         * what name() seeded.
         */
        public ModuleBuilder materialName(String language, String value) {
            return lang(language, TetraDataUtil.moduleMaterialNameKey(entry.getKey()), value);
        }

        public ModuleBuilder itemName(String value) {
            return itemName(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Each translation setter derives its key from the entry key through a different
         * TetraDataUtil helper.
         */
        public ModuleBuilder itemName(String language, String value) {
            return lang(language, TetraDataUtil.moduleItemNameKey(entry.getKey()), value);
        }

        public ModuleBuilder description(String value) {
            return description(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public ModuleBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.moduleDescriptionKey(entry.getKey()), value);
        }

        public ModuleBuilder prefix(String value) {
            return prefix(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public ModuleBuilder prefix(String language, String value) {
            return lang(language, TetraDataUtil.modulePrefixKey(entry.getKey()), value);
        }

        /**
         * Replaces slots. normalizeStringValues folds the arguments, so slots("a", "b") and
         * slots(["a", "b"]) both give ["a", "b"]. Nulls among several arguments are skipped, and
         * no arguments remove the field.
         */
        public ModuleBuilder slots(Object... values) {
            return setStringValues("slots", values);
        }

        /**
         * Appends one slot and keeps duplicates.
         */
        public ModuleBuilder addSlot(String value) {
            return addString("slots", value);
        }

        public ModuleBuilder slotSuffixes(Object... values) {
            return setStringValues("slotSuffixes", values);
        }

        public ModuleBuilder addSlotSuffix(String value) {
            return addString("slotSuffixes", value);
        }

        /**
         * The remaining scalar setters each write one string field on the module object.
         */
        public ModuleBuilder type(String value) {
            return set("type", value);
        }

        /**
         * Varargs string list, unlike MaterialBuilder.improvements, which stores arbitrary JSON.
         */
        public ModuleBuilder improvements(Object... values) {
            return setStringValues("improvements", values);
        }

        public ModuleBuilder addImprovement(String value) {
            return addString("improvements", value);
        }

        public ModuleBuilder renderLayer(String value) {
            return set("renderLayer", value);
        }

        public ModuleBuilder namePriority(String value) {
            return set("namePriority", value);
        }

        public ModuleBuilder prefixPriority(String value) {
            return set("prefixPriority", value);
        }

        public ModuleBuilder tweakKey(String value) {
            return set("tweakKey", value);
        }

        /**
         * Replaces the whole variants array with a copy of the given JSON. Builders returned by
         * earlier addVariant calls then refer to objects that are no longer in the entry.
         */
        public ModuleBuilder variants(Object values) {
            return setJson("variants", values);
        }

        /**
         * Attaches an empty object to variants before creating the builder, so every later builder
         * call edits data already inside the entry. The variant is kept even if done() is never
         * called.
         */
        public ModuleVariantBuilder addVariant() {
            JsonObject variant = new JsonObject();
            arrayData("variants").add(variant);
            return new ModuleVariantBuilder(this, variant);
        }

        /**
         * The callback form returns the module builder instead of the variant builder, so chaining
         * continues at module level. A null callback adds nothing.
         */
        public ModuleBuilder addVariant(Consumer<ModuleVariantBuilder> callback) {
            if (callback == null) {
                return self();
            }
            ModuleVariantBuilder builder = addVariant();
            callback.accept(builder);
            return self();
        }

        /**
         * Appends a copy of a complete variant object. Null is ignored and non-objects throw.
         * Unlike ModuleVariantBuilder, this path does no translation handling.
         */
        public ModuleBuilder variantData(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("variantData() expects an object");
            }
            arrayData("variants").add(json.deepCopy());
            return self();
        }

        @Override
        protected ModuleBuilder self() {
            return this;
        }

        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("module() data must be a json object");
            }
            return json.deepCopy();
        }
    }

    /**
     * Builder for improvement entries, whose data is an array. Element 0 is the base object that
     * all inherited setters write to; later elements are per-level objects managed by atLevel. The
     * translation key follows the base object's key field and falls back to the entry key. Methods
     * that can change it move existing name and description translations.
     */
    public static class ImprovementBuilder extends AbstractBuilder<ImprovementBuilder> {
        protected ImprovementBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        @Override
        public ImprovementBuilder merge(Object data) {
            String previousKey = improvementTranslationKey(false);
            super.merge(data);
            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        public ImprovementBuilder name(String value) {
            return name(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Computes the key with ensureObject true, which creates the base object when the data is
         * empty before reading the key.
         */
        public ImprovementBuilder name(String language, String value) {
            return lang(language, TetraDataUtil.improvementNameKey(improvementTranslationKey()), value);
        }

        public ImprovementBuilder description(String value) {
            return description(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public ImprovementBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.improvementDescriptionKey(improvementTranslationKey()), value);
        }

        /**
         * Changes the entry's folder key, then moves translations if the effective translation key
         * changed. When the data has an explicit key field the translation key stays the same, and
         * nothing moves.
         */
        public ImprovementBuilder path(String value) {
            String previousKey = improvementTranslationKey(false);
            entry.setFolderKey(value);
            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        /**
         * Stores the normalized key in the base object, where it becomes the translation key from
         * then on. Translations registered earlier under the generated key are remapped to it.
         */
        public ImprovementBuilder improvementKey(String value) {
            String previousKey = improvementTranslationKey(false);
            objectData().addProperty("key", TetraDataUtil.normalizeKey(value));
            remapImprovementTranslations(previousKey, improvementTranslationKey(false));
            return self();
        }

        /**
         * Base-level field. Per-level values go through atLevel instead.
         */
        public ImprovementBuilder level(int value) {
            return set("level", value);
        }

        public ImprovementBuilder group(String value) {
            return set("group", value);
        }

        public ImprovementBuilder durability(double value) {
            return set("durability", value);
        }

        public ImprovementBuilder durabilityMultiplier(double value) {
            return set("durabilityMultiplier", value);
        }

        public ImprovementBuilder integrity(double value) {
            return set("integrity", value);
        }

        public ImprovementBuilder magicCapacity(double value) {
            return set("magicCapacity", value);
        }

        /**
         * Replaces the base object's attributes with the object normalizeEntries builds.
         */
        public ImprovementBuilder attributes(Object... values) {
            return setEntries("attributes", "attributes()", values);
        }

        /**
         * Replaces the whole tools map. tool() edits one key of it.
         */
        public ImprovementBuilder tools(Object value) {
            return setJson("tools", value);
        }

        public ImprovementBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * Writes into the base object's tools map; setTieredValue decides the stored shape.
         */
        public ImprovementBuilder tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject("tools"), key, level, efficiency);
            return self();
        }

        public ImprovementBuilder effects(Object... values) {
            return setEntries("effects", "effects()", values);
        }

        public ImprovementBuilder aspects(Object value) {
            return setJson("aspects", value);
        }

        /**
         * Varargs list folded by normalizeStringValues. No arguments remove the field.
         */
        public ImprovementBuilder tags(Object... values) {
            return setStringValues("tags", values);
        }

        public ImprovementBuilder addTag(String value) {
            return addString("tags", value);
        }

        public ImprovementBuilder rarity(String value) {
            return set("rarity", value);
        }

        public ImprovementBuilder prefixPriority(String value) {
            return set("prefixPriority", value);
        }

        public ImprovementBuilder materials(Object... values) {
            return setStringValues("materials", values);
        }

        public ImprovementBuilder addMaterial(String value) {
            return addString("materials", value);
        }

        /**
         * Replaces the models array; addModel appends to it.
         */
        public ImprovementBuilder models(Object values) {
            return setJson("models", values);
        }

        /**
         * Appends the converted JSON to the models array as it is.
         */
        public ImprovementBuilder addModel(Object value) {
            arrayData("models").add(JsonIO.of(value));
            return self();
        }

        /**
         * Builds {location} and appends it. The two-argument form also adds renderLayer when it is
         * not blank.
         */
        public ImprovementBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ImprovementBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * Returns a builder over the base object's extract object, creating it if absent. An
         * existing extract is reused, so edits accumulate.
         */
        public ModuleExtractBuilder<ImprovementBuilder> extract() {
            JsonObject extract = nestedObject("extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ImprovementBuilder extract(Consumer<ModuleExtractBuilder<ImprovementBuilder>> callback) {
            if (callback == null) {
                return self();
            }
            ModuleExtractBuilder<ImprovementBuilder> builder = extract();
            callback.accept(builder);
            return self();
        }

        /**
         * Replaces extract entirely, or removes it on null.
         */
        public ImprovementBuilder extractData(Object value) {
            return setJson("extract", value);
        }

        /**
         * A null callback neither creates nor looks up a level entry.
         */
        public ImprovementBuilder atLevel(int value, Consumer<ImprovementLevelBuilder> callback) {
            if (callback == null) {
                return self();
            }
            ImprovementLevelBuilder builder = atLevel(value);
            callback.accept(builder);
            return self();
        }

        /**
         * Returns a builder over the level object for this number. An existing one is reused, so
         * repeated calls for the same level edit the same object.
         */
        public ImprovementLevelBuilder atLevel(int value) {
            JsonObject levelData = findOrCreateLevelData(value);
            return new ImprovementLevelBuilder(this, levelData);
        }

        /**
         * Index 0 is the base object, so the scan starts at 1. For example, with data [base,
         * {level:1}], atLevel(1) returns the existing object and atLevel(3) appends {level:3} at
         * index 2. Elements that are not objects or have no level field are skipped; a level field
         * that is not numeric throws at getAsInt.
         */
        private JsonObject findOrCreateLevelData(int value) {
            JsonArray array = levelArrayData();
            for (int i = 1; i < array.size(); i++) {
                JsonObject object = TetraDataUtil.jsonObject(array.get(i));
                if (object != null && object.has("level") && object.get("level").getAsInt() == value) {
                    return object;
                }
            }

            JsonObject object = new JsonObject();
            object.addProperty("level", value);
            array.add(object);
            return object;
        }

        /**
         * objectData is called only for its side effect: it coerces the data into array form with
         * a base object at index 0, so getData is an array afterwards.
         */
        private JsonArray levelArrayData() {
            objectData();
            return entry.getData().getAsJsonArray();
        }

        @Override
        protected ImprovementBuilder self() {
            return this;
        }

        /**
         * Normalizes data into an array whose element 0 is an object, and returns that object.
         * Null data becomes [{}]. A plain object is replaced by an array holding a copy of it, so
         * references to the old object no longer reach the entry. An empty array gets {} added, a
         * non-object first element is replaced by {}, and any other data kind throws.
         */
        @Override
        protected JsonObject objectData() {
            if (entry.getData() == null || entry.getData().isJsonNull()) {
                JsonArray array = new JsonArray();
                JsonObject object = new JsonObject();
                array.add(object);
                entry.setData(array);
                return entry.getData().getAsJsonArray().get(0).getAsJsonObject();
            }
            if (entry.getData().isJsonObject()) {
                JsonObject object = entry.getData().getAsJsonObject();
                JsonArray array = new JsonArray();
                array.add(object.deepCopy());
                entry.setData(array);
                return entry.getData().getAsJsonArray().get(0).getAsJsonObject();
            }
            if (!entry.getData().isJsonArray()) {
                throw new IllegalStateException("Improvement entries expect object or array-based data");
            }
            JsonArray array = entry.getData().getAsJsonArray();
            if (array.size() == 0 || !array.get(0).isJsonObject()) {
                JsonObject object = new JsonObject();
                if (array.size() == 0) {
                    array.add(object);
                } else {
                    array.set(0, object);
                }
                return object;
            }
            return array.get(0).getAsJsonObject();
        }

        /**
         * Objects are wrapped in a one-element array, so merged data matches the array layout
         * objectData expects. Primitives throw.
         */
        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (json.isJsonArray()) {
                return json.deepCopy();
            }
            if (json.isJsonObject()) {
                JsonArray array = new JsonArray();
                array.add(json.deepCopy());
                return array;
            }
            throw new IllegalArgumentException("improvement() data must be a json object or array");
        }

        /**
         * The no-argument form may create data; the comparisons in merge, path and improvementKey
         * use the false form so they do not.
         */
        private String improvementTranslationKey() {
            return improvementTranslationKey(true);
        }

        /**
         * Uses the base object's key field, trimmed and normalized, when it is a non-blank string;
         * otherwise uses the entry key. With ensureObject false, missing or malformed data gives
         * the entry key and nothing is modified.
         */
        private String improvementTranslationKey(boolean ensureObject) {
            JsonObject base = improvementBaseObject(ensureObject);
            if (base != null) {
                JsonElement keyElement = base.get("key");
                if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
                    String value = keyElement.getAsString().trim();
                    if (!value.isEmpty()) {
                        return TetraDataUtil.normalizeKey(value);
                    }
                }
            }
            return entry.getKey();
        }

        /**
         * With ensureObject false, returns null wherever objectData would have to create or coerce
         * data. A bare object is returned directly, without converting it to an array.
         */
        private JsonObject improvementBaseObject(boolean ensureObject) {
            JsonElement data = entry.getData();
            if (data == null || data.isJsonNull()) {
                return ensureObject ? objectData() : null;
            }
            if (data.isJsonObject()) {
                return data.getAsJsonObject();
            }
            if (!data.isJsonArray()) {
                return ensureObject ? objectData() : null;
            }

            JsonArray array = data.getAsJsonArray();
            if (array.size() == 0 || !array.get(0).isJsonObject()) {
                return ensureObject ? objectData() : null;
            }
            return array.get(0).getAsJsonObject();
        }

        /**
         * Does nothing when either key is missing or the two match. Otherwise it asks the registry
         * to move the name key, then the description key, from the old improvement key to the new
         * one.
         */
        private void remapImprovementTranslations(String previousKey, String nextKey) {
            if (previousKey == null || nextKey == null || previousKey.equals(nextKey)) {
                return;
            }
            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementNameKey(previousKey), TetraDataUtil.improvementNameKey(nextKey));
            TetraScriptRegistry.remapTranslation(scope, TetraDataUtil.improvementDescriptionKey(previousKey), TetraDataUtil.improvementDescriptionKey(nextKey));
        }
    }

    /**
     * Edits one per-level object inside an improvement's array. The object is already attached, so
     * changes land in the entry directly; done() only returns the parent for chaining.
     */
    public static class ImprovementLevelBuilder {
        private final ImprovementBuilder parent;
        private final JsonObject data;

        protected ImprovementLevelBuilder(ImprovementBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        /**
         * Alias of merge.
         */
        public ImprovementLevelBuilder data(Object value) {
            return merge(value);
        }

        /**
         * Merges through JsonMergeUtil, then copies the result back into the same object with
         * replaceContents, so the object stays the one the improvement array references. Null is a
         * no-op and non-objects throw.
         */
        public ImprovementLevelBuilder merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("atLevel().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * Changes this object's level number, which later atLevel lookups match against.
         */
        public ImprovementLevelBuilder level(int value) {
            data.addProperty("level", value);
            return this;
        }

        public ImprovementLevelBuilder group(String value) {
            data.addProperty("group", value);
            return this;
        }

        public ImprovementLevelBuilder durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ImprovementLevelBuilder durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ImprovementLevelBuilder integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ImprovementLevelBuilder magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        public ImprovementLevelBuilder attributes(Object... values) {
            // The static helpers take the method name before the key, the reverse argument order
            // of AbstractBuilder.setEntries.
            setEntries(data, "attributes()", "attributes", values);
            return this;
        }

        public ImprovementLevelBuilder tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        public ImprovementLevelBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * Same as ImprovementBuilder.tool, but writes into this level's own tools map.
         */
        public ImprovementLevelBuilder tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ImprovementLevelBuilder effects(Object... values) {
            setEntries(data, "effects()", "effects", values);
            return this;
        }

        public ImprovementLevelBuilder aspects(Object value) {
            setJson(data, "aspects", value);
            return this;
        }

        /**
         * Varargs folded by normalizeStringValues. No arguments remove the field.
         */
        public ImprovementLevelBuilder tags(Object... values) {
            setStringValues(data, "tags", values);
            return this;
        }

        public ImprovementLevelBuilder addTag(String value) {
            arrayData(data, "tags").add(value);
            return this;
        }

        public ImprovementLevelBuilder rarity(String value) {
            data.addProperty("rarity", value);
            return this;
        }

        public ImprovementLevelBuilder prefixPriority(String value) {
            data.addProperty("prefixPriority", value);
            return this;
        }

        public ImprovementLevelBuilder materials(Object... values) {
            setStringValues(data, "materials", values);
            return this;
        }

        public ImprovementLevelBuilder addMaterial(String value) {
            arrayData(data, "materials").add(value);
            return this;
        }

        public ImprovementLevelBuilder models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        /**
         * Appends the converted JSON to this level's models array.
         */
        public ImprovementLevelBuilder addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ImprovementLevelBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ImprovementLevelBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * The extract builder edits this level's own extract object, not the one on the base
         * object.
         */
        public ModuleExtractBuilder<ImprovementLevelBuilder> extract() {
            JsonObject extract = nestedObject(data, "extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ImprovementLevelBuilder extract(Consumer<ModuleExtractBuilder<ImprovementLevelBuilder>> callback) {
            if (callback == null) {
                return this;
            }
            ModuleExtractBuilder<ImprovementLevelBuilder> builder = extract();
            callback.accept(builder);
            return this;
        }

        public ImprovementLevelBuilder extractData(Object value) {
            setJson(data, "extract", value);
            return this;
        }

        /**
         * Returns the improvement builder so the chain can continue at entry level.
         */
        public ImprovementBuilder done() {
            return parent;
        }
    }

    /**
     * Edits one module variant object attached to the module's variants array. Translation keys
     * need the variant's key, so names set before a key exists wait in pendingTranslations until
     * key() or merge() supplies one. Later key changes move translations already written.
     */
    public static class ModuleVariantBuilder {
        private final ModuleBuilder parent;
        private final JsonObject data;
        /**
         * Maps a suffix ("" for the plain name) to language-to-text pairs, in insertion order. A
         * second value for the same suffix and language replaces the first. The map is cleared
         * after each flush that writes.
         */
        private final Map<String, Map<String, String>> pendingTranslations = new LinkedHashMap<>();

        protected ModuleVariantBuilder(ModuleBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        /**
         * Alias of merge, with the same key and translation handling.
         */
        public ModuleVariantBuilder data(Object value) {
            return merge(value);
        }

        /**
         * The old key is read before merging so that a key changed by the merged object can be
         * detected. After the merge, the key field is normalized, translations under the old key
         * move to the new one, and pending translations are written under the new key.
         */
        public ModuleVariantBuilder merge(Object value) {
            String previousKey = currentVariantKey();
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("variant().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            normalizeVariantKeyInData();
            remapVariantTranslations(previousKey, currentVariantKey());
            flushPendingTranslations();
            return this;
        }

        /**
         * Stores the normalized form, then moves and flushes translations in the same order as
         * merge().
         */
        public ModuleVariantBuilder key(String value) {
            String previousKey = currentVariantKey();
            data.addProperty("key", TetraDataUtil.normalizeVariantKey(value));
            remapVariantTranslations(previousKey, currentVariantKey());
            flushPendingTranslations();
            return this;
        }

        public ModuleVariantBuilder name(String value) {
            return name(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * A null suffix selects the variant name key.
         */
        public ModuleVariantBuilder name(String language, String value) {
            return variantLang(language, null, value);
        }

        public ModuleVariantBuilder itemName(String value) {
            return itemName(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * The suffixes passed here and in the next two setters match the cases in
         * variantTranslationKey.
         */
        public ModuleVariantBuilder itemName(String language, String value) {
            return variantLang(language, ".item_name", value);
        }

        public ModuleVariantBuilder description(String value) {
            return description(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public ModuleVariantBuilder description(String language, String value) {
            return variantLang(language, ".description", value);
        }

        public ModuleVariantBuilder prefix(String value) {
            return prefix(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public ModuleVariantBuilder prefix(String language, String value) {
            return variantLang(language, ".prefix", value);
        }

        /**
         * Takes a single string or array, unlike ImprovementLevelBuilder.materials, which takes
         * varargs.
         */
        public ModuleVariantBuilder materials(Object values) {
            setStringArrayLike(data, "materials", values);
            return this;
        }

        public ModuleVariantBuilder addMaterial(String value) {
            arrayData(data, "materials").add(value);
            return this;
        }

        public ModuleVariantBuilder category(String value) {
            data.addProperty("category", value);
            return this;
        }

        public ModuleVariantBuilder durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ModuleVariantBuilder durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ModuleVariantBuilder integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ModuleVariantBuilder magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        public ModuleVariantBuilder attributes(Object... values) {
            setEntries(data, "attributes()", "attributes", values);
            return this;
        }

        public ModuleVariantBuilder tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        /**
         * tool() forms store level alone or [level, efficiency] in this variant's tools map.
         */
        public ModuleVariantBuilder tool(String key, Object level) {
            return tool(key, level, null);
        }

        public ModuleVariantBuilder tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ModuleVariantBuilder effects(Object... values) {
            setEntries(data, "effects()", "effects", values);
            return this;
        }

        public ModuleVariantBuilder aspects(Object value) {
            setJson(data, "aspects", value);
            return this;
        }

        /**
         * Single string or array, replacing tags. addTag appends one value.
         */
        public ModuleVariantBuilder tags(Object values) {
            setStringArrayLike(data, "tags", values);
            return this;
        }

        public ModuleVariantBuilder addTag(String value) {
            arrayData(data, "tags").add(value);
            return this;
        }

        public ModuleVariantBuilder rarity(String value) {
            data.addProperty("rarity", value);
            return this;
        }

        /**
         * Replaces the whole glyph object, including any tint set earlier.
         */
        public ModuleVariantBuilder glyph(Object value) {
            setJson(data, "glyph", value);
            return this;
        }

        /**
         * Builds {textureX, textureY} and stores it through glyph(Object), replacing any earlier
         * glyph and its tint.
         */
        public ModuleVariantBuilder glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        public ModuleVariantBuilder glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureLocation", textureLocation);
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        /**
         * Adds a tint to the existing glyph object, creating it if absent. Call it after the
         * glyph(...) setters, because they replace the whole glyph.
         */
        public ModuleVariantBuilder glyphTint(String value) {
            JsonObject glyph = nestedObject(data, "glyph");
            glyph.addProperty("tint", TetraColorUtil.resolve(value));
            return this;
        }

        public ModuleVariantBuilder prefixPriority(String value) {
            data.addProperty("prefixPriority", value);
            return this;
        }

        public ModuleVariantBuilder models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        public ModuleVariantBuilder addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ModuleVariantBuilder addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ModuleVariantBuilder addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * Returns a builder over this variant's extract object, creating it if absent.
         */
        public ModuleExtractBuilder<ModuleVariantBuilder> extract() {
            JsonObject extract = nestedObject(data, "extract");
            return new ModuleExtractBuilder<>(this, extract);
        }

        public ModuleVariantBuilder extract(Consumer<ModuleExtractBuilder<ModuleVariantBuilder>> callback) {
            if (callback == null) {
                return this;
            }
            ModuleExtractBuilder<ModuleVariantBuilder> builder = extract();
            callback.accept(builder);
            return this;
        }

        public ModuleVariantBuilder extractData(Object value) {
            setJson(data, "extract", value);
            return this;
        }

        /**
         * Returns the module builder. The variant is already in the entry, but pending
         * translations stay unwritten if no key was ever set.
         */
        public ModuleBuilder done() {
            return parent;
        }

        /**
         * Rewrites a non-blank string key in normalized form. Blank or non-string keys are left as
         * they are.
         */
        private void normalizeVariantKeyInData() {
            JsonElement keyElement = data.get("key");
            if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
                String key = keyElement.getAsString().trim();
                if (!key.isEmpty()) {
                    data.addProperty("key", TetraDataUtil.normalizeVariantKey(key));
                }
            }
        }

        /**
         * Returns null for a missing, non-string or blank key; variantLang and
         * flushPendingTranslations read null as "no key yet".
         */
        private String currentVariantKey() {
            JsonElement keyElement = data.get("key");
            if (keyElement != null && keyElement.isJsonPrimitive() && keyElement.getAsJsonPrimitive().isString()) {
                String key = keyElement.getAsString().trim();
                return key.isEmpty() ? null : TetraDataUtil.normalizeVariantKey(key);
            }
            return null;
        }

        /**
         * With a key, registers the text at once under the derived translation key; without one,
         * queues it. For example, name("Blade") before key("edge") queues "" → {DEFAULT_LANGUAGE:
         * "Blade"}, and key("edge") then writes it under variantNameKey of the normalized key.
         */
        private ModuleVariantBuilder variantLang(String language, String suffix, String value) {
            String key = currentVariantKey();
            if (key == null) {
                pendingTranslations.computeIfAbsent(suffix == null ? "" : suffix, ignored -> new LinkedHashMap<>()).put(language, value);
                return this;
            }

            // Uses the parent's scope, since the variant builder has none of its own.
            TetraScriptRegistry.addTranslation(parent.scope, language, variantTranslationKey(key, suffix), value);
            return this;
        }

        /**
         * Writes every queued translation under the current key and then empties the queue. Does
         * nothing while no key exists.
         */
        private void flushPendingTranslations() {
            String key = currentVariantKey();
            if (key == null || pendingTranslations.isEmpty()) {
                return;
            }

            for (Map.Entry<String, Map<String, String>> suffixEntry : pendingTranslations.entrySet()) {
                for (Map.Entry<String, String> languageEntry : suffixEntry.getValue().entrySet()) {
                    TetraScriptRegistry.addTranslation(parent.scope, languageEntry.getKey(), variantTranslationKey(key, suffixEntry.getKey()), languageEntry.getValue());
                }
            }
            pendingTranslations.clear();
        }

        /**
         * Moves the plain name and the three suffixed translations. Each move is delegated to
         * TetraScriptRegistry.remapTranslation.
         */
        private void remapVariantTranslations(String previousKey, String nextKey) {
            if (previousKey == null || nextKey == null || previousKey.equals(nextKey)) {
                return;
            }

            remapVariantTranslation(previousKey, nextKey, null);
            remapVariantTranslation(previousKey, nextKey, ".item_name");
            remapVariantTranslation(previousKey, nextKey, ".description");
            remapVariantTranslation(previousKey, nextKey, ".prefix");
        }

        private void remapVariantTranslation(String previousKey, String nextKey, String suffix) {
            TetraScriptRegistry.remapTranslation(parent.scope, variantTranslationKey(previousKey, suffix), variantTranslationKey(nextKey, suffix));
        }

        /**
         * Maps a suffix to its TetraDataUtil key helper. Null and "" mean the name; any other
         * suffix is appended to the name key.
         */
        private String variantTranslationKey(String key, String suffix) {
            if (suffix == null || suffix.isEmpty()) {
                return TetraDataUtil.variantNameKey(key);
            }

            return switch (suffix) {
                case ".item_name" -> TetraDataUtil.variantItemNameKey(key);
                case ".description" -> TetraDataUtil.variantDescriptionKey(key);
                case ".prefix" -> TetraDataUtil.variantPrefixKey(key);
                default -> TetraDataUtil.variantNameKey(key) + suffix;
            };
        }

    }

    /**
     * Generic over the parent, so one extract builder serves improvements, improvement levels and
     * module variants, and done() returns whichever builder created it.
     */
    public static class ModuleExtractBuilder<P> {
        private final P parent;
        private final JsonObject data;

        protected ModuleExtractBuilder(P parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public ModuleExtractBuilder<P> data(Object value) {
            return merge(value);
        }

        /**
         * Uses the same merge-and-copy-back as the other child builders, so the extract object
         * stays attached to its parent.
         */
        public ModuleExtractBuilder<P> merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("extract().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * Each of the six attribute and effect setters replaces its field with an object built by
         * normalizeEntries; no arguments remove the field.
         */
        public ModuleExtractBuilder<P> primaryAttributes(Object... values) {
            setEntries(data, "primaryAttributes()", "primaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> secondaryAttributes(Object... values) {
            setEntries(data, "secondaryAttributes()", "secondaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> tertiaryAttributes(Object... values) {
            setEntries(data, "tertiaryAttributes()", "tertiaryAttributes", values);
            return this;
        }

        public ModuleExtractBuilder<P> primaryEffects(Object... values) {
            setEntries(data, "primaryEffects()", "primaryEffects", values);
            return this;
        }

        public ModuleExtractBuilder<P> secondaryEffects(Object... values) {
            setEntries(data, "secondaryEffects()", "secondaryEffects", values);
            return this;
        }

        public ModuleExtractBuilder<P> tertiaryEffects(Object... values) {
            setEntries(data, "tertiaryEffects()", "tertiaryEffects", values);
            return this;
        }

        /**
         * Scalar setters write straight into the extract object.
         */
        public ModuleExtractBuilder<P> durability(double value) {
            data.addProperty("durability", value);
            return this;
        }

        public ModuleExtractBuilder<P> durabilityMultiplier(double value) {
            data.addProperty("durabilityMultiplier", value);
            return this;
        }

        public ModuleExtractBuilder<P> integrity(double value) {
            data.addProperty("integrity", value);
            return this;
        }

        public ModuleExtractBuilder<P> magicCapacity(double value) {
            data.addProperty("magicCapacity", value);
            return this;
        }

        public ModuleExtractBuilder<P> tools(Object value) {
            setJson(data, "tools", value);
            return this;
        }

        public ModuleExtractBuilder<P> tool(String key, Object level) {
            return tool(key, level, null);
        }

        /**
         * Writes into the extract's tools map; see setTieredValue for the stored shapes.
         */
        public ModuleExtractBuilder<P> tool(String key, Object level, Double efficiency) {
            setTieredValue(nestedObject(data, "tools"), key, level, efficiency);
            return this;
        }

        public ModuleExtractBuilder<P> glyph(Object value) {
            setJson(data, "glyph", value);
            return this;
        }

        public ModuleExtractBuilder<P> glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        public ModuleExtractBuilder<P> glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureLocation", textureLocation);
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        /**
         * Adds a tint to the extract's glyph. A later glyph(...) call replaces it.
         */
        public ModuleExtractBuilder<P> glyphTint(String value) {
            JsonObject glyph = nestedObject(data, "glyph");
            glyph.addProperty("tint", TetraColorUtil.resolve(value));
            return this;
        }

        public ModuleExtractBuilder<P> models(Object values) {
            setJson(data, "models", values);
            return this;
        }

        public ModuleExtractBuilder<P> addModel(Object value) {
            arrayData(data, "models").add(JsonIO.of(value));
            return this;
        }

        public ModuleExtractBuilder<P> addModel(String location) {
            return addModel(modelRef(location, null));
        }

        public ModuleExtractBuilder<P> addModel(String location, String renderLayer) {
            return addModel(modelRef(location, renderLayer));
        }

        /**
         * Varargs folded by normalizeStringValues. No arguments remove the field.
         */
        public ModuleExtractBuilder<P> availableTextures(Object... values) {
            setStringValues(data, "availableTextures", values);
            return this;
        }

        public ModuleExtractBuilder<P> addAvailableTexture(String value) {
            arrayData(data, "availableTextures").add(value);
            return this;
        }

        /**
         * Returns the parent with its concrete type, so chaining continues on the builder that
         * created this one.
         */
        public P done() {
            return parent;
        }
    }

    /**
     * Builder for schematic entries. Data must be an object, the requirement is a single nested
     * object, and outcomes are an array of child objects.
     */
    public static class SchematicBuilder extends AbstractBuilder<SchematicBuilder> {
        protected SchematicBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            super(scope, entry);
        }

        public SchematicBuilder name(String value) {
            return name(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        /**
         * Name, description and slot labels all derive their translation keys from the entry key.
         */
        public SchematicBuilder name(String language, String value) {
            return lang(language, TetraDataUtil.schematicNameKey(entry.getKey()), value);
        }

        public SchematicBuilder description(String value) {
            return description(TetraDataUtil.DEFAULT_LANGUAGE, value);
        }

        public SchematicBuilder description(String language, String value) {
            return lang(language, TetraDataUtil.schematicDescriptionKey(entry.getKey()), value);
        }

        /**
         * Registers the label for one slot number under the key TetraDataUtil.schematicSlotKey
         * derives from the entry key and that number.
         */
        public SchematicBuilder slot(int slotNumber, String value) {
            return slot(TetraDataUtil.DEFAULT_LANGUAGE, slotNumber, value);
        }

        public SchematicBuilder slot(String language, int slotNumber, String value) {
            return lang(language, TetraDataUtil.schematicSlotKey(entry.getKey(), slotNumber), value);
        }

        public SchematicBuilder localizationKey(String value) {
            return set("localizationKey", value);
        }

        /**
         * Varargs folded by normalizeStringValues; addSlot appends one value.
         */
        public SchematicBuilder slots(Object... values) {
            return setStringValues("slots", values);
        }

        public SchematicBuilder addSlot(String value) {
            return addString("slots", value);
        }

        public SchematicBuilder keySuffixes(Object... values) {
            return setStringValues("keySuffixes", values);
        }

        public SchematicBuilder addKeySuffix(String value) {
            return addString("keySuffixes", value);
        }

        public SchematicBuilder materialSlotCount(int value) {
            return set("materialSlotCount", value);
        }

        /**
         * The no-argument forms of repair and hone enable the flag.
         */
        public SchematicBuilder repair() {
            return repair(true);
        }

        public SchematicBuilder repair(boolean value) {
            return set("repair", value);
        }

        public SchematicBuilder hone() {
            return hone(true);
        }

        public SchematicBuilder hone(boolean value) {
            return set("hone", value);
        }

        /**
         * Always installs a fresh, empty requirement object and discards any existing one. Call it
         * once per schematic and put every condition in the returned builder.
         */
        public SchematicRequirementBuilder<SchematicBuilder> requirement() {
            JsonObject requirement = new JsonObject();
            objectData().add("requirement", requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        /**
         * A null callback leaves any existing requirement in place.
         */
        public SchematicBuilder requirement(Consumer<SchematicRequirementBuilder<SchematicBuilder>> callback) {
            if (callback == null) {
                return self();
            }
            SchematicRequirementBuilder<SchematicBuilder> builder = requirement();
            callback.accept(builder);
            return self();
        }

        public SchematicBuilder materialRevealSlot(int value) {
            return set("materialRevealSlot", value);
        }

        public SchematicBuilder displayType(String value) {
            return set("displayType", value);
        }

        public SchematicBuilder rarity(String value) {
            return set("rarity", value);
        }

        public SchematicBuilder glyph(Object value) {
            return setJson("glyph", value);
        }

        public SchematicBuilder glyph(int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            return glyph(glyph);
        }

        /**
         * Same fields as the other glyph forms plus textureLocation. The whole glyph is replaced.
         */
        public SchematicBuilder glyph(String textureLocation, int textureX, int textureY) {
            JsonObject glyph = new JsonObject();
            glyph.addProperty("textureX", textureX);
            glyph.addProperty("textureY", textureY);
            glyph.addProperty("textureLocation", textureLocation);
            return glyph(glyph);
        }

        /**
         * Stores arbitrary JSON under translation. This sets no registry translations.
         */
        public SchematicBuilder translation(Object value) {
            return setJson("translation", value);
        }

        public SchematicBuilder preview(String value) {
            return set("preview", value);
        }

        public SchematicBuilder applicableMaterials(Object... values) {
            return setStringValues("applicableMaterials", values);
        }

        public SchematicBuilder addApplicableMaterial(String value) {
            return addString("applicableMaterials", value);
        }

        /**
         * Only arrays are accepted; null removes outcomes. The array is copied, so earlier outcome
         * builders refer to objects no longer in the entry.
         */
        public SchematicBuilder outcomes(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                objectData().remove("outcomes");
                return self();
            }
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException("outcomes() expects an array");
            }
            objectData().add("outcomes", json.deepCopy());
            return self();
        }

        /**
         * Appends an empty object first, so the returned builder edits data already in the
         * outcomes array.
         */
        public SchematicOutcomeBuilder addOutcome() {
            JsonObject outcome = new JsonObject();
            arrayData("outcomes").add(outcome);
            return new SchematicOutcomeBuilder(this, outcome);
        }

        public SchematicBuilder addOutcome(Consumer<SchematicOutcomeBuilder> callback) {
            if (callback == null) {
                return self();
            }
            SchematicOutcomeBuilder builder = addOutcome();
            callback.accept(builder);
            return self();
        }

        /**
         * Appends a copy of a complete outcome object. Null is ignored.
         */
        public SchematicBuilder outcomeData(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("outcomeData() expects an object");
            }
            arrayData("outcomes").add(json.deepCopy());
            return self();
        }

        @Override
        protected SchematicBuilder self() {
            return this;
        }

        @Override
        protected JsonElement normalizeJson(JsonElement json) {
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("schematic() data must be a json object");
            }
            return json.deepCopy();
        }
    }

    /**
     * Edits one outcome object in a schematic's outcomes array. Its private helpers act only on
     * this object; MaterialBuilder's ingredient helpers are private to that class. Unlike the
     * material version, nbt is stored as any JSON value rather than a string.
     */
    public static class SchematicOutcomeBuilder {
        private final SchematicBuilder parent;
        private final JsonObject data;

        protected SchematicOutcomeBuilder(SchematicBuilder parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public SchematicOutcomeBuilder data(Object value) {
            return merge(value);
        }

        /**
         * Copies the merged result back into the same object, so the outcomes array keeps
         * referencing it.
         */
        public SchematicOutcomeBuilder merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().merge() expects an object");
            }

            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * normalizeStringValues does not check the elements of a single array argument, so each
         * element is checked here: it must be a primitive and is stored as text. No arguments
         * remove the field.
         */
        public SchematicOutcomeBuilder materials(Object... values) {
            JsonElement json = normalizeStringValues(values);
            if (json == null || json.isJsonNull()) {
                data.remove("materials");
                return this;
            }

            JsonArray array = new JsonArray();
            if (json.isJsonPrimitive()) {
                array.add(json.getAsString());
            } else if (json.isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray()) {
                    if (!element.isJsonPrimitive()) {
                        throw new IllegalArgumentException("materials() expects strings only");
                    }
                    array.add(element.getAsString());
                }
            } else {
                throw new IllegalArgumentException("materials() expects a string or array of strings");
            }

            data.add("materials", array);
            return this;
        }

        /**
         * Appends one material reference, creating the array when absent.
         */
        public SchematicOutcomeBuilder addMaterialReference(String value) {
            arrayData("materials").add(value);
            return this;
        }

        public SchematicOutcomeBuilder item(String value) {
            return ingredient(value);
        }

        public SchematicOutcomeBuilder item(String value, int count) {
            return ingredient(value, count);
        }

        public SchematicOutcomeBuilder items(Object values) {
            return ingredient(values);
        }

        /**
         * The # prefix routes the value to the tag field.
         */
        public SchematicOutcomeBuilder itemTag(String value) {
            return ingredient("#" + value);
        }

        /**
         * Sets count on the outcome's material object directly. As with MaterialBuilder.count, a
         * later string or array ingredient() call clears it.
         */
        public SchematicOutcomeBuilder ingredientCount(int value) {
            nestedObject("material").addProperty("count", value);
            return this;
        }

        /**
         * Stores the converted JSON as it is, so objects are allowed. Null removes nbt.
         */
        public SchematicOutcomeBuilder ingredientNbt(Object value) {
            JsonObject material = nestedObject("material");
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                material.remove("nbt");
            } else {
                material.add("nbt", json.deepCopy());
            }
            return this;
        }

        public SchematicOutcomeBuilder ingredient(String value) {
            return ingredient((Object) value, null);
        }

        public SchematicOutcomeBuilder ingredient(String value, int count) {
            JsonObject options = new JsonObject();
            options.addProperty("count", count);
            return ingredient(value, options);
        }

        public SchematicOutcomeBuilder ingredient(String value, Object options) {
            return ingredient((Object) value, options);
        }

        public SchematicOutcomeBuilder ingredient(Object value) {
            return ingredient(value, null);
        }

        /**
         * Same flow as MaterialBuilder.ingredient: a null definition removes material; otherwise
         * the definition is applied, then the options.
         */
        public SchematicOutcomeBuilder ingredient(Object value, Object options) {
            JsonElement definition = JsonIO.of(value);
            JsonElement extraOptions = JsonIO.of(options);
            if (definition == null || definition.isJsonNull()) {
                data.remove("material");
                return this;
            }

            JsonObject material = nestedObject("material");
            applyIngredientDefinition(material, definition);
            applyIngredientOptions(material, extraOptions);
            return this;
        }

        public SchematicOutcomeBuilder materialSlot(int value) {
            data.addProperty("materialSlot", value);
            return this;
        }

        public SchematicOutcomeBuilder experienceCost(double value) {
            data.addProperty("experienceCost", value);
            return this;
        }

        public SchematicOutcomeBuilder countFactor(double value) {
            data.addProperty("countFactor", value);
            return this;
        }

        public SchematicOutcomeBuilder countOffset(double value) {
            data.addProperty("countOffset", value);
            return this;
        }

        public SchematicOutcomeBuilder toolFactor(double value) {
            data.addProperty("toolFactor", value);
            return this;
        }

        public SchematicOutcomeBuilder toolOffset(double value) {
            data.addProperty("toolOffset", value);
            return this;
        }

        public SchematicOutcomeBuilder requiredTools(Object value) {
            setJson("requiredTools", value);
            return this;
        }

        /**
         * Numbers stay numeric; other values are stored as their String.valueOf text under the
         * given tool key.
         */
        public SchematicOutcomeBuilder requiredTool(String key, Object value) {
            JsonObject tools = nestedObject("requiredTools");
            if (value instanceof Number number) {
                tools.addProperty(key, number);
            } else {
                tools.addProperty(key, String.valueOf(value));
            }
            return this;
        }

        /**
         * Sets moduleKey and moduleVariant together.
         */
        public SchematicOutcomeBuilder module(String value, String variant) {
            moduleKey(value);
            return moduleVariant(variant);
        }

        public SchematicOutcomeBuilder moduleKey(String value) {
            data.addProperty("moduleKey", value);
            return this;
        }

        public SchematicOutcomeBuilder moduleVariant(String value) {
            data.addProperty("moduleVariant", value);
            return this;
        }

        public SchematicOutcomeBuilder improvements(Object value) {
            setJson("improvements", value);
            return this;
        }

        /**
         * Adds one key-to-level pair to the improvements object, creating the object if absent.
         */
        public SchematicOutcomeBuilder improvement(String key, int level) {
            nestedObject("improvements").addProperty(key, level);
            return this;
        }

        public SchematicOutcomeBuilder hidden() {
            return hidden(true);
        }

        public SchematicOutcomeBuilder hidden(boolean value) {
            data.addProperty("hidden", value);
            return this;
        }

        /**
         * Returns the schematic builder; the outcome is already in the entry.
         */
        public SchematicBuilder done() {
            return parent;
        }

        /**
         * Creates the child object on demand. A non-object value already there throws instead of
         * being replaced.
         */
        private JsonObject nestedObject(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonObject nested = new JsonObject();
                data.add(key, nested);
                return nested;
            }
            if (!element.isJsonObject()) {
                throw new IllegalStateException(key + " must be a json object");
            }
            return element.getAsJsonObject();
        }

        private JsonArray arrayData(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                data.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        /**
         * Null removes the key; anything else is stored as a deep copy.
         */
        private void setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                data.remove(key);
            } else {
                data.add(key, json.deepCopy());
            }
        }

        /**
         * Same rules as MaterialBuilder.applyIngredientDefinition, with error messages naming
         * addOutcome().
         */
        private void applyIngredientDefinition(JsonObject material, JsonElement definition) {
            if (definition.isJsonPrimitive()) {
                applyIngredientString(material, definition.getAsString());
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (definition.isJsonArray()) {
                material.add("items", copyStringArray(definition.getAsJsonArray(), "addOutcome().ingredient()"));
                material.remove("tag");
                material.remove("count");
                material.remove("nbt");
                return;
            }

            if (!definition.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().ingredient() expects a string, array, or object");
            }

            JsonObject json = definition.getAsJsonObject();
            if (json.has("item")) {
                applyIngredientString(material, json.get("item").getAsString());
            } else if (json.has("items")) {
                JsonElement items = json.get("items");
                if (!items.isJsonArray()) {
                    throw new IllegalArgumentException("addOutcome().ingredient().items must be an array of strings");
                }
                material.add("items", copyStringArray(items.getAsJsonArray(), "addOutcome().ingredient().items"));
                material.remove("tag");
            } else if (json.has("tag")) {
                applyIngredientTag(material, json.get("tag").getAsString());
            } else {
                throw new IllegalArgumentException("addOutcome().ingredient() object must contain item, items, or tag");
            }

            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        /**
         * A number sets count. An object sets count and nbt, clearing whichever it omits.
         */
        private void applyIngredientOptions(JsonObject material, JsonElement options) {
            if (options == null || options.isJsonNull()) {
                return;
            }

            if (options.isJsonPrimitive()) {
                if (!options.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("addOutcome().ingredient() options must be a count number or object");
                }
                material.addProperty("count", options.getAsInt());
                return;
            }

            if (!options.isJsonObject()) {
                throw new IllegalArgumentException("addOutcome().ingredient() options must be a count number or object");
            }

            JsonObject json = options.getAsJsonObject();
            applyIngredientField(material, "count", json.get("count"));
            applyIngredientField(material, "nbt", json.get("nbt"));
        }

        private void applyIngredientString(JsonObject material, String value) {
            if (value.startsWith("#")) {
                applyIngredientTag(material, value.substring(1));
                return;
            }

            JsonArray items = new JsonArray();
            items.add(value);
            material.add("items", items);
            material.remove("tag");
        }

        private void applyIngredientTag(JsonObject material, String tag) {
            material.addProperty("tag", tag);
            material.remove("items");
        }

        /**
         * Unlike MaterialBuilder, fields other than count keep their JSON type through deepCopy,
         * so an nbt object stays an object.
         */
        private void applyIngredientField(JsonObject material, String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                material.remove(key);
                return;
            }

            if ("count".equals(key)) {
                material.addProperty(key, value.getAsInt());
                return;
            }

            material.add(key, value.deepCopy());
        }

        private JsonArray copyStringArray(JsonArray source, String methodName) {
            JsonArray items = new JsonArray();
            for (JsonElement element : source) {
                if (!element.isJsonPrimitive()) {
                    throw new IllegalArgumentException(methodName + " expects strings only");
                }
                items.add(element.getAsString());
            }
            return items;
        }

        /**
         * Key names are collected first because removing entries while iterating keySet would
         * change the set during the loop; then the replacement's entries are copied in. The target
         * keeps its identity, which matters because the parent's JSON references it.
         */
        private void replaceContents(JsonObject target, JsonObject replacement) {
            JsonArray keys = new JsonArray();
            target.keySet().forEach(keys::add);
            for (JsonElement key : keys) {
                target.remove(key.getAsString());
            }
            replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
        }
    }

    /**
     * Builds one requirement object. Type shortcuts write the type and their main field together.
     * Nested requirements use builders whose parent is this builder, so each done() climbs one
     * level.
     */
    public static class SchematicRequirementBuilder<P> {
        private final P parent;
        private final JsonObject data;

        protected SchematicRequirementBuilder(P parent, JsonObject data) {
            this.parent = parent;
            this.data = data;
        }

        public SchematicRequirementBuilder<P> data(Object value) {
            return merge(value);
        }

        public SchematicRequirementBuilder<P> merge(Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                return this;
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("requirement().merge() expects an object");
            }
            JsonObject merged = JsonMergeUtil.merge(data, json).getAsJsonObject();
            replaceContents(data, merged);
            return this;
        }

        /**
         * A later call replaces the type, but fields written by earlier shortcuts remain;
         * switching from slot() to module() keeps the slot field.
         */
        public SchematicRequirementBuilder<P> type(String value) {
            data.addProperty("type", value);
            return this;
        }

        public SchematicRequirementBuilder<P> and() {
            return type("tetra:and");
        }

        public SchematicRequirementBuilder<P> or() {
            return type("tetra:or");
        }

        public SchematicRequirementBuilder<P> not() {
            return type("tetra:not");
        }

        public SchematicRequirementBuilder<P> never() {
            return type("tetra:never");
        }

        /**
         * Sets the type and the slot value in one call.
         */
        public SchematicRequirementBuilder<P> slot(String value) {
            type("tetra:slot");
            data.addProperty("slot", value);
            return this;
        }

        public SchematicRequirementBuilder<P> module(String value) {
            type("tetra:module");
            data.addProperty("module", value);
            return this;
        }

        /**
         * Sets type, module and variant. variant() on its own does not change the type.
         */
        public SchematicRequirementBuilder<P> module(String value, String variant) {
            module(value);
            return variant(variant);
        }

        public SchematicRequirementBuilder<P> variant(String value) {
            data.addProperty("variant", value);
            return this;
        }

        /**
         * Adds a material field without changing the type.
         */
        public SchematicRequirementBuilder<P> material(String value) {
            data.addProperty("material", value);
            return this;
        }

        public SchematicRequirementBuilder<P> acceptsImprovement(String value) {
            type("tetra:accepts_improvement");
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * Uses level(int), so the level is a plain number.
         */
        public SchematicRequirementBuilder<P> acceptsImprovement(String value, int level) {
            return acceptsImprovement(value).level(level);
        }

        public SchematicRequirementBuilder<P> hasImprovement(String value) {
            type("tetra:improvement");
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * Uses level(Object), so the level can be a number, a JSON range object, or anything else
         * JsonIO converts; null removes it.
         */
        public SchematicRequirementBuilder<P> hasImprovement(String value, Object level) {
            return hasImprovement(value).level(level);
        }

        public SchematicRequirementBuilder<P> aspect(String value) {
            type("tetra:aspect");
            data.addProperty("aspect", value);
            return this;
        }

        public SchematicRequirementBuilder<P> aspect(String value, Object level) {
            return aspect(value).level(level);
        }

        /**
         * Writes the same value to both the feature and the flag field.
         */
        public SchematicRequirementBuilder<P> featureFlag(String value) {
            type("tetra:feature_flag");
            data.addProperty("feature", value);
            data.addProperty("flag", value);
            return this;
        }

        public SchematicRequirementBuilder<P> perk(String value) {
            type("tetra:perk");
            data.addProperty("perk", value);
            return this;
        }

        public SchematicRequirementBuilder<P> perk(String value, Object level) {
            return perk(value).level(level);
        }

        /**
         * Stores the value under the key field.
         */
        public SchematicRequirementBuilder<P> locked(String value) {
            type("tetra:locked");
            data.addProperty("key", value);
            return this;
        }

        public SchematicRequirementBuilder<P> flag(String value) {
            data.addProperty("flag", value);
            return this;
        }

        public SchematicRequirementBuilder<P> feature(String value) {
            data.addProperty("feature", value);
            return this;
        }

        public SchematicRequirementBuilder<P> key(String value) {
            data.addProperty("key", value);
            return this;
        }

        public SchematicRequirementBuilder<P> improvement(String value) {
            data.addProperty("improvement", value);
            return this;
        }

        /**
         * Of the level overloads, level(int) stores a number, and level(int, int) stores {min,
         * max}; for example level(1, 3) gives {"min": 1, "max": 3}. This one stores any converted
         * JSON, or removes the field on null.
         */
        public SchematicRequirementBuilder<P> level(Object value) {
            setJson("level", value);
            return this;
        }

        public SchematicRequirementBuilder<P> level(int value) {
            data.addProperty("level", value);
            return this;
        }

        public SchematicRequirementBuilder<P> level(int min, int max) {
            JsonObject predicate = new JsonObject();
            predicate.addProperty("min", min);
            predicate.addProperty("max", max);
            data.add("level", predicate);
            return this;
        }

        public SchematicRequirementBuilder<P> requirements(Object value) {
            setJson("requirements", value);
            return this;
        }

        /**
         * Appends an empty object to this requirement's requirements array and returns a builder
         * for it whose done() returns this builder.
         */
        public SchematicRequirementBuilder<SchematicRequirementBuilder<P>> addRequirement() {
            JsonObject requirement = new JsonObject();
            arrayData("requirements").add(requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        public SchematicRequirementBuilder<P> addRequirement(Consumer<SchematicRequirementBuilder<SchematicRequirementBuilder<P>>> callback) {
            if (callback == null) {
                return this;
            }
            SchematicRequirementBuilder<SchematicRequirementBuilder<P>> builder = addRequirement();
            callback.accept(builder);
            return this;
        }

        /**
         * Replaces the single nested requirement with a fresh object, as
         * SchematicBuilder.requirement does.
         */
        public SchematicRequirementBuilder<SchematicRequirementBuilder<P>> requirement() {
            JsonObject requirement = new JsonObject();
            data.add("requirement", requirement);
            return new SchematicRequirementBuilder<>(this, requirement);
        }

        public SchematicRequirementBuilder<P> requirement(Consumer<SchematicRequirementBuilder<SchematicRequirementBuilder<P>>> callback) {
            if (callback == null) {
                return this;
            }
            SchematicRequirementBuilder<SchematicRequirementBuilder<P>> builder = requirement();
            callback.accept(builder);
            return this;
        }

        /**
         * Returns the parent with its concrete type, so a nested chain can climb back step by
         * step.
         */
        public P done() {
            return parent;
        }

        private JsonArray arrayData(String key) {
            JsonElement element = data.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                data.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        private void setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                data.remove(key);
            } else {
                data.add(key, json.deepCopy());
            }
        }

        /**
         * Collects the keys before removing them, for the same reason as in the outcome builder;
         * the target object keeps its identity.
         */
        private void replaceContents(JsonObject target, JsonObject replacement) {
            JsonArray keys = new JsonArray();
            target.keySet().forEach(keys::add);
            for (JsonElement key : keys) {
                target.remove(key.getAsString());
            }
            replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
        }
    }

    /**
     * Shared base of the entry builders. T is the concrete builder, so every chained call returns
     * it through self(). Data access goes through objectData, which subclasses override to add
     * defaults or change the layout, and every setter depends on it.
     */
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>> {
        protected final TetraScriptRegistry.Scope scope;
        protected final ScriptedTetraEntry entry;

        protected AbstractBuilder(TetraScriptRegistry.Scope scope, ScriptedTetraEntry entry) {
            this.scope = scope;
            this.entry = entry;
        }

        /**
         * Alias of merge.
         */
        public T data(Object data) {
            return merge(data);
        }

        /**
         * Null input is a no-op. Otherwise the subclass's normalizeJson checks the shape and
         * copies the value before entry.merge combines it with the existing data.
         */
        public T merge(Object data) {
            JsonElement json = JsonIO.of(data);
            if (json == null || json.isJsonNull()) {
                return self();
            }
            entry.merge(normalizeJson(json));
            return self();
        }

        public T mergeExisting() {
            return mergeExisting(true);
        }

        /**
         * Only sets the flag on the entry; ScriptedTetraEntry decides what it changes.
         */
        public T mergeExisting(boolean enabled) {
            entry.setMergeExisting(enabled);
            return self();
        }

        /**
         * Records the source key on the entry. Nothing is copied here.
         */
        public T copyFrom(String sourceKey) {
            entry.setCopyFromKey(sourceKey);
            return self();
        }

        public T replace() {
            return replace(true);
        }

        /**
         * Works only on object data. Null data becomes an empty object and object data is updated;
         * any other kind throws, including JSON null and the array form improvements use. The flag
         * is written as a boolean field named replace.
         */
        public T replace(boolean enabled) {
            JsonObject data;
            if (entry.getData() == null) {
                data = new JsonObject();
                entry.setData(data);
                data = entry.getData().getAsJsonObject();
            } else if (entry.getData().isJsonObject()) {
                data = entry.getData().getAsJsonObject();
            } else {
                throw new IllegalStateException("replace() can only be used on object-based tetra entries");
            }

            data.addProperty("replace", enabled);
            return self();
        }

        public T lang(String fullKey, String value) {
            return lang(TetraDataUtil.DEFAULT_LANGUAGE, fullKey, value);
        }

        /**
         * Passes the builder's scope so translations go to the same scope as the entry.
         */
        public T lang(String language, String fullKey, String value) {
            TetraScriptRegistry.addTranslation(scope, language, fullKey, value);
            return self();
        }

        protected abstract T self();

        /**
         * Subclasses check the shape here and return a copy that entry.merge can take.
         */
        protected abstract JsonElement normalizeJson(JsonElement json);

        /**
         * Throws unless the converted value is an array of exactly expectedLength elements. The
         * caller checks element types.
         */
        protected JsonArray requireArray(Object values, int expectedLength, String methodName) {
            JsonElement json = JsonIO.of(values);
            if (json == null || !json.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects an array");
            }
            JsonArray array = json.getAsJsonArray();
            if (array.size() != expectedLength) {
                throw new IllegalArgumentException(methodName + " expects an array of length " + expectedLength);
            }
            return array;
        }

        /**
         * Creates an empty object when data is null or JSON null. Any other non-object data
         * throws, so array data is rejected for every builder that does not override this.
         */
        protected JsonObject objectData() {
            if (entry.getData() == null || entry.getData().isJsonNull()) {
                JsonObject jsonObject = new JsonObject();
                entry.setData(jsonObject);
                return entry.getData().getAsJsonObject();
            }

            if (!entry.getData().isJsonObject()) {
                throw new IllegalStateException("This tetra entry expects object-based data");
            }
            return entry.getData().getAsJsonObject();
        }

        /**
         * Returns the child object under key, creating it on demand. An existing non-object value
         * throws instead of being overwritten.
         */
        protected JsonObject nestedObject(String key) {
            JsonObject jsonObject = objectData();
            JsonElement element = jsonObject.get(key);
            if (element == null || element.isJsonNull()) {
                JsonObject nested = new JsonObject();
                jsonObject.add(key, nested);
                return nested;
            }
            if (!element.isJsonObject()) {
                throw new IllegalStateException(key + " must be a json object");
            }
            return element.getAsJsonObject();
        }

        /**
         * Like nestedObject, but for arrays.
         */
        protected JsonArray arrayData(String key) {
            JsonObject jsonObject = objectData();
            JsonElement element = jsonObject.get(key);
            if (element == null || element.isJsonNull()) {
                JsonArray array = new JsonArray();
                jsonObject.add(key, array);
                return array;
            }
            if (!element.isJsonArray()) {
                throw new IllegalStateException(key + " must be a json array");
            }
            return element.getAsJsonArray();
        }

        /**
         * The three set overloads map directly to the JsonObject.addProperty overloads on the
         * object objectData returns.
         */
        protected T set(String key, String value) {
            objectData().addProperty(key, value);
            return self();
        }

        protected T set(String key, Number value) {
            objectData().addProperty(key, value);
            return self();
        }

        protected T set(String key, boolean value) {
            objectData().addProperty(key, value);
            return self();
        }

        /**
         * Null removes the key; anything else is stored as a deep copy.
         */
        protected T setJson(String key, Object value) {
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
            } else {
                objectData().add(key, json.deepCopy());
            }
            return self();
        }

        /**
         * Replaces the field with the object normalizeEntries builds, or removes the field when
         * that returns null.
         */
        protected T setEntries(String key, String methodName, Object... values) {
            JsonObject json = normalizeEntries(methodName, values);
            if (json == null) {
                objectData().remove(key);
            } else {
                objectData().add(key, json);
            }
            return self();
        }

        protected T setNested(String parentKey, String key, String value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        protected T setNested(String parentKey, String key, Number value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        protected T setNested(String parentKey, String key, boolean value) {
            nestedObject(parentKey).addProperty(key, value);
            return self();
        }

        /**
         * Same removal rule as setJson, applied inside the parentKey object.
         */
        protected T setNestedJson(String parentKey, String key, Object value) {
            JsonElement json = JsonIO.of(value);
            JsonObject nested = nestedObject(parentKey);
            if (json == null || json.isJsonNull()) {
                nested.remove(key);
            } else {
                nested.add(key, json.deepCopy());
            }
            return self();
        }

        /**
         * A primitive becomes a one-element array of its text. An array has its elements copied as
         * they are, so non-string elements are kept. An object throws, naming the key.
         */
        protected T setStringArrayLike(String key, Object values) {
            JsonElement json = JsonIO.of(values);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
                return self();
            }
            JsonArray array = new JsonArray();
            if (json.isJsonPrimitive()) {
                array.add(json.getAsString());
            } else if (json.isJsonArray()) {
                json.getAsJsonArray().forEach(array::add);
            } else {
                throw new IllegalArgumentException(key + "() expects a string or array of strings");
            }
            objectData().add(key, array);
            return self();
        }

        /**
         * In the single-array case this stores the element normalizeStringValues returned; its
         * elements are not checked to be strings.
         */
        protected T setStringValues(String key, Object... values) {
            JsonElement json = normalizeStringValues(values);
            if (json == null || json.isJsonNull()) {
                objectData().remove(key);
            } else {
                objectData().add(key, json.getAsJsonArray());
            }
            return self();
        }

        /**
         * Always appends; duplicates are kept.
         */
        protected T addString(String key, String value) {
            arrayData(key).add(value);
            return self();
        }

        /**
         * Folds varargs into one object. No arguments or a null value give null. One object
         * argument is copied. Several arguments are first collected into an array, so
         * attributes("speed", 2) becomes ["speed", 2]. An array that is itself a pair with a
         * string first element gives one entry, {"speed": 2}. Otherwise each element must be such
         * a pair, so (["a", 1], ["b", 2]) gives {"a": 1, "b": 2}, and a repeated key keeps its
         * last value.
         */
        private JsonObject normalizeEntries(String methodName, Object... values) {
            if (values == null || values.length == 0) {
                return null;
            }

            JsonElement json;
            if (values.length == 1) {
                json = JsonIO.of(values[0]);
            } else {
                JsonArray array = new JsonArray();
                for (Object value : values) {
                    array.add(JsonIO.of(value));
                }
                json = array;
            }

            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonObject()) {
                return json.getAsJsonObject().deepCopy();
            }
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects an object or entry arrays");
            }

            JsonArray array = json.getAsJsonArray();
            JsonObject result = new JsonObject();
            if (isEntryPair(array)) {
                result.add(array.get(0).getAsString(), array.get(1).deepCopy());
                return result;
            }

            for (JsonElement element : array) {
                if (!element.isJsonArray()) {
                    throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
                }
                JsonArray entry = element.getAsJsonArray();
                if (!isEntryPair(entry)) {
                    throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
                }
                result.add(entry.get(0).getAsString(), entry.get(1).deepCopy());
            }

            return result;
        }

        /**
         * A pair is exactly two elements whose first is a JSON string; the value may be any JSON.
         */
        private boolean isEntryPair(JsonArray array) {
            return array.size() == 2 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString();
        }
    }

    /**
     * renderLayer is added only when it is non-null and not blank, so a blank string gives a model
     * with just location.
     */
    private static JsonObject modelRef(String location, String renderLayer) {
        JsonObject model = new JsonObject();
        model.addProperty("location", location);
        if (renderLayer != null && !renderLayer.isBlank()) {
            model.addProperty("renderLayer", renderLayer);
        }
        return model;
    }

    /**
     * A null level, raw or after conversion, removes the key. Without an efficiency the level is
     * stored alone; with one the value is [level, efficiency]. For example, key "cut", level 2 and
     * efficiency 4.0 store "cut": [2, 4.0], while a null efficiency stores "cut": 2.
     */
    private static void setTieredValue(JsonObject target, String key, Object level, Double efficiency) {
        if (level == null) {
            target.remove(key);
            return;
        }

        JsonElement levelJson = JsonIO.of(level);
        if (levelJson == null || levelJson.isJsonNull()) {
            target.remove(key);
            return;
        }

        if (efficiency == null) {
            target.add(key, levelJson.deepCopy());
            return;
        }

        JsonArray value = new JsonArray();
        value.add(levelJson.deepCopy());
        value.add(efficiency);
        target.add(key, value);
    }

    /**
     * Static twin of AbstractBuilder.setJson, for objects that are not the entry's root data.
     */
    private static void setJson(JsonObject target, String key, Object value) {
        JsonElement json = JsonIO.of(value);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
        } else {
            target.add(key, json.deepCopy());
        }
    }

    /**
     * Static twin of AbstractBuilder.setStringArrayLike.
     */
    private static void setStringArrayLike(JsonObject target, String key, Object values) {
        JsonElement json = JsonIO.of(values);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
            return;
        }
        JsonArray array = new JsonArray();
        if (json.isJsonPrimitive()) {
            array.add(json.getAsString());
        } else if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(array::add);
        } else {
            throw new IllegalArgumentException(key + "() expects a string or array of strings");
        }
        target.add(key, array);
    }

    /**
     * Null from normalizeStringValues removes the key; otherwise the returned array is stored.
     */
    private static void setStringValues(JsonObject target, String key, Object... values) {
        JsonElement json = normalizeStringValues(values);
        if (json == null || json.isJsonNull()) {
            target.remove(key);
        } else {
            target.add(key, json.getAsJsonArray());
        }
    }

    /**
     * With one argument: null gives null, an array is returned as it is without checking its
     * elements, and a primitive is wrapped as a string. With several: null values are skipped,
     * primitives are added as strings, and anything else throws. If every argument is null the
     * result is an empty array, not null, so the field is set to [] rather than removed.
     */
    private static JsonElement normalizeStringValues(Object... values) {
        if (values == null || values.length == 0) {
            return null;
        }
        if (values.length == 1) {
            JsonElement json = JsonIO.of(values[0]);
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonArray()) {
                return json;
            }
            if (json.isJsonPrimitive()) {
                JsonArray array = new JsonArray();
                array.add(json.getAsString());
                return array;
            }
            throw new IllegalArgumentException("Expected string or array of strings");
        }

        JsonArray array = new JsonArray();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            JsonElement json = JsonIO.of(value);
            if (json == null || json.isJsonNull()) {
                continue;
            }
            if (!json.isJsonPrimitive()) {
                throw new IllegalArgumentException("Expected string or array of strings");
            }
            array.add(json.getAsString());
        }
        return array;
    }

    /**
     * Static twin of AbstractBuilder.nestedObject for attached child objects.
     */
    private static JsonObject nestedObject(JsonObject target, String key) {
        JsonElement element = target.get(key);
        if (element == null || element.isJsonNull()) {
            JsonObject nested = new JsonObject();
            target.add(key, nested);
            return nested;
        }
        if (!element.isJsonObject()) {
            throw new IllegalStateException(key + " must be a json object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Static twin of AbstractBuilder.arrayData for attached child objects.
     */
    private static JsonArray arrayData(JsonObject target, String key) {
        JsonElement element = target.get(key);
        if (element == null || element.isJsonNull()) {
            JsonArray array = new JsonArray();
            target.add(key, array);
            return array;
        }
        if (!element.isJsonArray()) {
            throw new IllegalStateException(key + " must be a json array");
        }
        return element.getAsJsonArray();
    }

    /**
     * Takes methodName before key, the reverse of the instance version.
     */
    private static void setEntries(JsonObject target, String methodName, String key, Object... values) {
        JsonObject json = normalizeEntries(methodName, values);
        if (json == null) {
            target.remove(key);
        } else {
            target.add(key, json);
        }
    }

    /**
     * Same folding rules as AbstractBuilder.normalizeEntries.
     */
    private static JsonObject normalizeEntries(String methodName, Object... values) {
        if (values == null || values.length == 0) {
            return null;
        }

        JsonElement json;
        if (values.length == 1) {
            json = JsonIO.of(values[0]);
        } else {
            JsonArray array = new JsonArray();
            for (Object value : values) {
                array.add(JsonIO.of(value));
            }
            json = array;
        }

        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return json.getAsJsonObject().deepCopy();
        }
        if (!json.isJsonArray()) {
            throw new IllegalArgumentException(methodName + " expects an object or entry arrays");
        }

        JsonArray array = json.getAsJsonArray();
        JsonObject result = new JsonObject();
        if (isEntryPair(array)) {
            result.add(array.get(0).getAsString(), array.get(1).deepCopy());
            return result;
        }

        for (JsonElement element : array) {
            if (!element.isJsonArray()) {
                throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
            }
            JsonArray entry = element.getAsJsonArray();
            if (!isEntryPair(entry)) {
                throw new IllegalArgumentException(methodName + " expects entries like ['key', value]");
            }
            result.add(entry.get(0).getAsString(), entry.get(1).deepCopy());
        }

        return result;
    }

    private static boolean isEntryPair(JsonArray array) {
        return array.size() == 2 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString();
    }

    /**
     * Collects the keys before removing them, so keySet is not changed while it is iterated. The
     * target object keeps its identity, so the parent's JSON still sees the new contents.
     */
    private static void replaceContents(JsonObject target, JsonObject replacement) {
        JsonArray keys = new JsonArray();
        target.keySet().forEach(keys::add);
        for (JsonElement key : keys) {
            target.remove(key.getAsString());
        }
        replacement.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue().deepCopy()));
    }

    /**
     * Joins the normalized category and key with a slash. material(category, key) still passes the
     * raw category argument to category().
     */
    private static String materialPath(String category, String key) {
        String normalizedCategory = TetraDataUtil.normalizeKey(category);
        String normalizedKey = TetraDataUtil.normalizeKey(key);
        return normalizedCategory + "/" + normalizedKey;
    }
}
