/*
 * Checks how keys and directories are cleaned or rejected, how injected JSON is normalised before
 * it is served, and how server script settings override startup ones. Like the job tests, each
 * test resets the directory, writes scripts and packs, starts the game and inspects served JSON,
 * console output and the captured log.
 */
package com.hp.tetra_data_kubejs;

import static com.hp.tetra_data_kubejs.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The rules the data jobs rest on, through the start
class ScriptRulesTest {
    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    @Test
    void keysAreNormalisedAndBadKeysFailOnlyTheirScript() throws Exception {
        // Served as tweaks/sword/blade.json: spaces are trimmed, the tetra: namespace dropped, the
        // backslash and the slashes at either end removed, and the directory lowercased.
        TestGame.startupScript("a_good.js", """
                hp_TetraDataEvents.register(event => { event.data(' /Tweaks/ ', ' tetra:\\\\sword/blade/ ', { ok: true }) })""");
        TestGame.startupScript("b_empty.js", """
                hp_TetraDataEvents.register(event => { event.material('') })""");
        TestGame.startupScript("c_invalid.js", """
                hp_TetraDataEvents.register(event => { event.material('Metal/Mythril') })""");
        TestGame.startupScript("d_no_directory.js", """
                hp_TetraDataEvents.register(event => { event.data('/', 'a') })""");
        try (TestGame game = TestGame.start()) {
            assertEquals(json("{\"ok\": true}"), game.served("tweaks/sword/blade.json"));
            String log = game.log();
            // Each rejected script is named in its own log line while a_good's entry is still
            // served, so a bad key fails only the script that used it.
            assertTrue(log.contains("startup_scripts/b_empty.js: java.lang.IllegalArgumentException: Tetra key can't be empty"), log);
            assertTrue(log.contains("startup_scripts/c_invalid.js: java.lang.IllegalArgumentException: Non [a-z0-9/._-] character"), log);
            assertTrue(log.contains("startup_scripts/d_no_directory.js: java.lang.IllegalArgumentException: Tetra directory can't be empty"), log);
        }
    }

    @Test
    void injectNormalisesAliasesSlotSuffixesAndLevelBases() throws Exception {
        TestGame.packFile("base", "improvements/sword/shared.json", "[{\"key\": \"arrested\", \"level\": 1}]");
        TestGame.startupScript("normalise.js", """
                hp_TetraDataEvents.register(event => {
                  event.data('materials', 'metal/a', { improvements: { 'sword/shared': 1, 'tetra:arrested': 2, other: 1 } })
                  event.data('modules', 'double/head', { type: 'tetra:multi_major_module', slots: ['double/left', 'double/right'], slotSuffixes: ['_left'] })
                  event.data('modules', 'sword/blade', { type: 'tetra:basic_major_module', slots: ['sword/blade'] })
                  event.data('improvements', 'sword/levels', [{ group: 'g' }, { level: 1 }, { level: 2, group: 'h' }])
                  event.data('improvements', 'sword/unlevelled', [{ group: 'g' }, { key: 'x' }])
                  event.improvement().path('double/edge/').improvementKey('double/keen').atLevel(1, l => l.integrity(1))
                  event.data('materials', 'wood/b', { improvements: { 'double/edge/': 2, polished: 1 } })
                })""");
        try (TestGame game = TestGame.start()) {
            // 'sword/shared' names a pack improvement file and becomes that file's key, arrested,
            // as does 'tetra:arrested'; the served value for arrested is 2, and other stays as
            // given.
            assertEquals(json("{\"improvements\": {\"arrested\": 2, \"other\": 1}}"), game.served("materials/metal/a.json"));
            // A scripted improvement path, trailing slash included, is turned into its
            // improvementKey the same way.
            assertEquals(json("{\"improvements\": {\"double/keen\": 2, \"polished\": 1}}"), game.served("materials/wood/b.json"));
            // Two slots and one suffix: the list is padded with an empty string up to the slot
            // count.
            assertEquals(json("[\"_left\", \"\"]"), game.served("modules/double/head.json").getAsJsonObject().get("slotSuffixes"));
            assertFalse(game.served("modules/sword/blade.json").getAsJsonObject().has("slotSuffixes"));
            // The entry without a level is a base merged into each levelled entry, whose own
            // fields win (group h over g), and the base itself is dropped; with no levelled entry,
            // as in unlevelled, the array is served unchanged.
            assertEquals(json("[{\"group\": \"g\", \"level\": 1}, {\"group\": \"h\", \"level\": 2}]"), game.served("improvements/sword/levels.json"));
            assertEquals(json("[{\"group\": \"g\"}, {\"key\": \"x\"}]"), game.served("improvements/sword/unlevelled.json"));
        }
    }

    @Test
    void serverFlagsAndTranslationsTakePrecedenceOverStartup() throws Exception {
        TestGame.packFile("base", "tweaks/a.json", "{\"fromPack\": true}");
        TestGame.startupScript("startup.js", """
                hp_TetraDataEvents.register(event => {
                  event.debugOutput().data('tweaks', 'a', { fromStartup: true })
                  event.lang('en_us', 'example.key', 'startup')
                })""");
        TestGame.serverScript("server.js", """
                hp_TetraDataEvents.queue(event => {
                  event.debugOutput(false).data('tweaks', 'a').mergeExisting()
                  event.lang('en_us', 'example.key', 'server')
                })""");
        try (TestGame game = TestGame.start()) {
            // The server entry has no body, yet its mergeExisting() still applies, so the startup
            // data is merged over the pack's.
            assertEquals(json("{\"fromPack\": true, \"fromStartup\": true}"), game.served("tweaks/a.json"));
            assertEquals(List.of("server"), game.run("example.key"));
            // debugOutput(false) in the server script turns off the logging the startup script
            // turned on.
            assertFalse(game.log().contains("[tetra_data_kubejs] inject"), game.log());
        }
    }
}
