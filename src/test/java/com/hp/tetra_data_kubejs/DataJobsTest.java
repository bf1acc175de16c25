/*
 * Each test writes the scripts or packs one job needs into a freshly reset game directory, starts
 * the game and compares what the server serves under the tetra namespace with hand-written JSON.
 * Names are read back by typing their keys into the console, exports and typings from the files
 * the mod writes, and debug output from the captured log. JSON is compared as parsed trees, so
 * field order doesn't matter but any extra or missing field fails.
 */
package com.hp.tetra_data_kubejs;

import static com.hp.tetra_data_kubejs.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.mickelus.tetra.effect.ItemEffect;

// One test a data job (jobs 1-9 and 12), each through the start: scripts -> plugin -> mixin -> served data
class DataJobsTest {
    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    @Test
    void materialBuildsMaterialJsonAndNames() throws Exception {
        TestGame.startupScript("materials.js", """
                hp_TetraDataEvents.register(event => {
                  event.material('metal', 'mythril').name('en_us', 'Mythril').stats(6, 4, 2).item('minecraft:diamond').tint('cyan')
                })""");
        try (TestGame game = TestGame.start()) {
            // material('metal', 'mythril') takes category and key apart, stats(6, 4, 2) fill
            // primary, secondary and tertiary in that order, the item goes under material.items,
            // the one tint name gives the same colour for glyph and texture, and textures defaults
            // to ["default"].
            assertEquals(json("""
                    {"key": "mythril", "category": "metal", "textures": ["default"], "primary": 6, "secondary": 4, "tertiary": 2,
                     "material": {"items": ["minecraft:diamond"]}, "tints": {"glyph": "169c9c", "texture": "169c9c"}}"""),
                    game.served("materials/metal/mythril.json"));
            // The material name is served under the .prefix key as well as the bare key the
            // translation test reads.
            assertEquals(List.of("Mythril"), game.run("tetra.material.mythril.prefix"));
        }
    }

    @Test
    void moduleBuildsVariantsExtractsAndNames() throws Exception {
        TestGame.startupScript("modules.js", """
                hp_TetraDataEvents.register(event => {
                  event.module('sword/mythril_blade').type('tetra:basic_major_module').slots('sword/blade').name('en_us', 'Mythril blade')
                    .addVariant(variant => variant.name('en_us', 'Mythril').key('tetra:mythril_blade/mythril').durability(900)
                      .extract(extract => extract.primaryAttributes({ 'generic.attack_damage': 1 })))
                })""");
        try (TestGame game = TestGame.start()) {
            // The variant key loses its tetra: namespace in the served JSON, names never enter it,
            // and the extract's attributes are copied through as given.
            assertEquals(json("""
                    {"type": "tetra:basic_major_module", "slots": ["sword/blade"], "variants": [{"key": "mythril_blade/mythril",
                     "durability": 900, "extract": {"primaryAttributes": {"generic.attack_damage": 1}}}]}"""),
                    game.served("modules/sword/mythril_blade.json"));
            // Module names go under the module path with a .material_name suffix, variant names
            // under the variant key without its namespace.
            assertEquals(List.of("Mythril blade"), game.run("tetra.module.sword/mythril_blade.material_name"));
            assertEquals(List.of("Mythril"), game.run("tetra.variant.mythril_blade/mythril"));
        }
    }

    @Test
    void improvementMergesItsBaseIntoEachLevel() throws Exception {
        TestGame.startupScript("improvements.js", """
                hp_TetraDataEvents.register(event => {
                  event.improvement().path('sword/mythril/').name('en_us', 'Mythril edge').improvementKey('mythril_edge').group('edge')
                    .atLevel(1, level => level.integrity(-1))
                    .atLevel(2, level => level.integrity(-2))
                })""");
        try (TestGame game = TestGame.start()) {
            // The path's trailing slash is dropped, giving improvements/sword/mythril.json, and
            // the file is an array with one object per atLevel call, each carrying the key and
            // group plus its own level and integrity.
            assertEquals(json("""
                    [{"key": "mythril_edge", "group": "edge", "level": 1, "integrity": -1},
                     {"key": "mythril_edge", "group": "edge", "level": 2, "integrity": -2}]"""),
                    game.served("improvements/sword/mythril.json"));
            // The name goes under the improvement key, not the path.
            assertEquals(List.of("Mythril edge"), game.run("tetra.improvement.mythril_edge.name"));
        }
    }

    @Test
    void schematicBuildsOutcomesAndRequirement() throws Exception {
        TestGame.startupScript("schematics.js", """
                hp_TetraDataEvents.register(event => {
                  event.schematic('sword/mythril_blade').slots('sword/blade')
                    .requirement(requirement => requirement.module('sword/basic_blade'))
                    .addOutcome(outcome => outcome.materials('tetra:metal/mythril').module('sword/mythril_blade', 'mythril_blade/mythril'))
                })""");
        try (TestGame game = TestGame.start()) {
            // requirement.module becomes an object typed tetra:module, and outcome.module(key,
            // variant) splits into moduleKey and moduleVariant.
            assertEquals(json("""
                    {"slots": ["sword/blade"], "requirement": {"type": "tetra:module", "module": "sword/basic_blade"},
                     "outcomes": [{"materials": ["tetra:metal/mythril"], "moduleKey": "sword/mythril_blade", "moduleVariant": "mythril_blade/mythril"}]}"""),
                    game.served("schematics/sword/mythril_blade.json"));
        }
    }

    @Test
    void anyDataFolderMergesIntoCopiesFromAndReplacesPackData() throws Exception {
        // The pack file the script builds on; mergeExisting and copyFrom both read it.
        TestGame.packFile("base", "tweaks/sword/blade.json", "{\"key\": \"blade\", \"levels\": [1]}");
        TestGame.startupScript("data.js", """
                hp_TetraDataEvents.register(event => {
                  event.data('tweaks', 'sword/blade', { levels: [2], extra: true }).mergeExisting()
                  event.entry('tweaks', 'sword/copy').copyFrom('sword/blade').replace()
                })""");
        try (TestGame game = TestGame.start()) {
            // Merging keeps the pack's key, appends the list so [1] and [2] give [1, 2], and adds
            // extra.
            assertEquals(json("{\"key\": \"blade\", \"levels\": [1, 2], \"extra\": true}"), game.served("tweaks/sword/blade.json"));
            // The copy is the pack's file as it was, levels [1] without the merged 2, plus the
            // replace flag that replace() sets to true.
            assertEquals(json("{\"key\": \"blade\", \"levels\": [1], \"replace\": true}"), game.served("tweaks/sword/copy.json"));
        }
    }

    @Test
    void serverQueueMergesOnTopOfStartupEntries() throws Exception {
        TestGame.startupScript("startup.js", """
                hp_TetraDataEvents.register(event => {
                  event.data('tweaks', 'shared', { nested: { a: 1, b: 1 }, list: [1, 2], kept: 'startup' })
                })""");
        TestGame.serverScript("server.js", """
                hp_TetraDataEvents.queue(event => {
                  event.data('tweaks', 'shared', { nested: { b: 2 }, list: [2, 3] })
                  event.data('tweaks', 'server_only', { from: 'server' })
                })""");
        try (TestGame game = TestGame.start()) {
            // The server entry merges into the startup one field by field: nested objects by key
            // (a stays 1, b goes from 1 to 2), lists without repeating a value ([1, 2] and [2, 3]
            // give [1, 2, 3]), and kept, absent from the server entry, survives.
            assertEquals(json("{\"nested\": {\"a\": 1, \"b\": 2}, \"list\": [1, 2, 3], \"kept\": \"startup\"}"), game.served("tweaks/shared.json"));
            // An entry only the server queues is served on its own.
            assertEquals(json("{\"from\": \"server\"}"), game.served("tweaks/server_only.json"));
        }
    }

    @Test
    void injectedDataWinsOverPacksOnEveryReload() throws Exception {
        // The pack says 250, the script 300.
        TestGame.packFile("base", "materials/metal/iron.json", "{\"key\": \"iron\", \"durability\": 250}");
        TestGame.startupScript("iron.js", """
                hp_TetraDataEvents.register(event => { event.data('materials', 'metal/iron', { key: 'iron', durability: 300 }) })""");
        try (TestGame game = TestGame.start()) {
            assertEquals(json("{\"key\": \"iron\", \"durability\": 300}"), game.served("materials/metal/iron.json"));
            // A second reload re-reads the packs; 300 again shows the injection is applied on
            // every reload, not only the first.
            game.game.server.reloadResources(game.game.server.m_129891_().m_10523_());
            assertEquals(json("{\"key\": \"iron\", \"durability\": 300}"), game.served("materials/metal/iron.json"));
        }
    }

    @Test
    void exportWritesTheFourBuiltFoldersAndClearsStaleFiles() throws Exception {
        // A file left in the export folder before start; it must be gone once the export runs.
        TestGame.write("kubejs/server/generated/tetra_data_kubejs/tetra/materials/metal/stale.json", "{}");
        TestGame.startupScript("export.js", """
                hp_TetraDataEvents.register(event => {
                  event.data('materials', 'metal/a', { key: 'a' })
                  event.data('modules', 'sword/b', { type: 'tetra:basic_module' })
                  event.data('improvements', 'sword/c', [{ key: 'c', level: 1 }])
                  event.data('schematics', 'sword/d', { slots: ['sword/blade'] })
                  event.data('tweaks', 'sword/e', { key: 'e' })
                })""");
        try (TestGame game = TestGame.start()) {
            assertEquals(json("{\"key\": \"a\"}"), json(Files.readString(TestGame.EXPORTS.resolve("materials/metal/a.json"))));
            assertTrue(Files.exists(TestGame.EXPORTS.resolve("modules/sword/b.json")));
            assertTrue(Files.exists(TestGame.EXPORTS.resolve("improvements/sword/c.json")));
            assertTrue(Files.exists(TestGame.EXPORTS.resolve("schematics/sword/d.json")));
            // Only materials, modules, improvements and schematics are exported, so the tweaks
            // entry leaves no folder.
            assertFalse(Files.exists(TestGame.EXPORTS.resolve("tweaks")));
            assertFalse(Files.exists(TestGame.EXPORTS.resolve("materials/metal/stale.json")));
        }
    }

    @Test
    void typingsListPackAndScriptedKeysEffectsSlotsAndAttributes() throws Exception {
        // Makes registered_effect known before start and registers an attribute under another
        // namespace, so the typings can be checked for both kinds of source.
        ItemEffect.get("registered_effect");
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("mymod", "mana"));
        TestGame.packFile("base", "modules/sword/basic_blade.json", "{\"slots\": [\"sword/blade\"], \"variants\": [{\"key\": \"basic_blade/iron\"}]}");
        TestGame.startupScript("typings.js", """
                hp_TetraDataEvents.register(event => { event.material('metal/mythril').effects({ scripted_effect: 1 }) })""");
        try (TestGame game = TestGame.start()) {
            // Tetra reads its modules after the first injection, so their slots show from the next reload on
            game.game.server.reloadResources(game.game.server.m_129891_().m_10523_());
            String typings = TestGame.typings();
            assertTrue(typings.contains("type hp_TetraMaterialKey = \"metal/mythril\" | (string & {});"), typings);
            assertTrue(typings.contains("type hp_TetraModuleKey = \"sword/basic_blade\" | (string & {});"), typings);
            assertTrue(typings.contains("type hp_TetraModuleVariantKey = \"basic_blade/iron\" | (string & {});"), typings);
            assertTrue(typings.contains("type hp_TetraSlotKey = \"sword/blade\" | (string & {});"), typings);
            // Effects include the one made known in Java and the one only a script names.
            assertTrue(typings.contains("\"registered_effect\"") && typings.contains("\"scripted_effect\""), typings);
            // The mymod attribute keeps its namespace while the vanilla one is listed without it.
            assertTrue(typings.contains("\"mymod:mana\"") && typings.contains("\"generic.max_health\""), typings);
        }
    }

    @Test
    void debugOutputLogsEachInjectedEntry() throws Exception {
        TestGame.startupScript("debug.js", """
                hp_TetraDataEvents.register(event => { event.debugOutput().data('tweaks', 'a', { x: 1 }) })""");
        try (TestGame game = TestGame.start()) {
            // debugOutput() logs an injected entry with its folder, its resource location and its
            // JSON on one line.
            assertTrue(game.log().contains("[tetra_data_kubejs] inject tweaks -> tetra:tweaks/a.json {\"x\":1}"), game.log());
        }
    }
}
