/*
 * Each test resets the shared game directory, writes options, scripts or packs, then starts the
 * game in try-with-resources so it is stopped and stderr restored before the next one.
 * Translations are checked by typing keys into the running game's console and by reading the
 * exported lang file. The apply tests change scripts and packs while the game runs, then look at
 * served data, exports and typings to see what the command picked up.
 */
package com.hp.tetra_data_kubejs;

import static com.hp.tetra_data_kubejs.TestGame.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Jobs 10 and 11 through the start's console: translation keys and /hp_tetra_data_kubejs apply
class CommandAndTranslationTest {
    /**
     * What run returns for an apply that goes through: the command's own message, then the reload
     * notice, in that order; both apply tests compare against it.
     */
    private static final List<String> APPLIED = List.of(
            "Reloaded KubeJS server_scripts and staged hp_TetraDataEvents.queue(...). Running datapack reload...", "Reloading!");

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    @Test
    void clientTranslatesInItsLanguageThenZhCn() throws Exception {
        TestGame.write("options.txt", "lang:en_us\n");
        // Mythril gets an en_us name and a name with no language, adamant only the latter; the
        // assertions below show the language-less name is the zh_cn one the en_us client falls
        // back to.
        TestGame.startupScript("lang.js", """
                hp_TetraDataEvents.register(event => {
                  event.material('metal/mythril').name('en_us', 'Mythril').name('秘银')
                  event.material('metal/adamant').name('精金')
                  event.lang('en_us', 'example.weight', '%s times lighter')
                })""");
        try (TestGame game = TestGame.start()) {
            assertEquals(List.of("Mythril"), game.run("tetra.material.mythril"));
            assertEquals(List.of("精金"), game.run("tetra.material.adamant"));
            // The text after the key fills the %s placeholder: "example.weight 3" gives "3 times
            // lighter".
            assertEquals(List.of("3 times lighter"), game.run("example.weight 3"));
            assertEquals(List.of("no.such.key"), game.run("no.such.key"));
            // Adamant's key counts as existing though it has only a zh_cn name.
            assertTrue(I18n.exists("tetra.material.adamant"));
            String lang = Files.readString(TestGame.DIR.resolve("kubejs/exported/assets/tetra/lang/zh_cn.json"));
            assertEquals("秘银", json(lang).getAsJsonObject().get("tetra.material.mythril").getAsString());
        }
    }

    @Test
    void applyReloadsEditedServerScriptsAndNewPacks() throws Exception {
        TestGame.serverScript("queue.js", "hp_TetraDataEvents.queue(event => { event.data('tweaks', 'a', { version: 1 }) })");
        try (TestGame game = TestGame.start()) {
            TestGame.serverScript("queue.js", "hp_TetraDataEvents.queue(event => { event.data('materials', 'metal/edited', { version: 2 }) })");
            TestGame.packFile("added", "materials/metal/added.json", "{\"key\": \"added\"}");
            assertEquals(APPLIED, game.run("/hp_tetra_data_kubejs apply"));
            // tweaks/a came only from the old script, so null here shows apply drops entries the
            // edited script no longer queues.
            assertNull(game.served("tweaks/a.json"));
            assertEquals(json("{\"key\": \"added\"}"), game.served("materials/metal/added.json"));
            assertEquals(json("{\"version\": 2}"), json(Files.readString(TestGame.EXPORTS.resolve("materials/metal/edited.json"))));
            assertTrue(TestGame.typings().contains("type hp_TetraMaterialKey = \"metal/added\" | \"metal/edited\" | (string & {});"), TestGame.typings());
        }
    }

    @Test
    void applyLeavesDisabledPacksOut() throws Exception {
        // Both packs named here are disabled with the file/ prefix; off exists at start, later_off
        // only appears while the game runs.
        TestGame.write("world/level.json", "{\"DataPacks\": {\"Disabled\": [\"file/off\", \"file/later_off\"]}}");
        TestGame.packFile("off", "tweaks/off.json", "{}");
        try (TestGame game = TestGame.start()) {
            TestGame.packFile("later", "tweaks/later.json", "{}");
            TestGame.packFile("later_off", "tweaks/later_off.json", "{}");
            assertEquals(APPLIED, game.run("/hp_tetra_data_kubejs apply"));
            assertNotNull(game.served("tweaks/later.json"));
            assertNull(game.served("tweaks/off.json"));
            assertNull(game.served("tweaks/later_off.json"));
        }
    }

    @Test
    void applyIsRefusedBelowLevelTwoAndBeforeTheScriptManager() throws Exception {
        try (TestGame game = TestGame.start()) {
            List<String> output = new ArrayList<>();
            // A source with permission level 1 can't see the command, so the dispatcher answers as
            // for an unknown command, not with a permission error.
            game.game.server.getCommands().performPrefixedCommand(new CommandSourceStack(game.game.server, 1, output::add), "/hp_tetra_data_kubejs apply");
            assertEquals(List.of("Unknown or incomplete command: hp_tetra_data_kubejs apply"), output);
            // With no server script manager the command only reports that it isn't ready.
            ServerScriptManager.instance = null;
            assertEquals(List.of("KubeJS server script manager is not ready yet."), game.run("/hp_tetra_data_kubejs apply"));
        }
    }
}
