/*
 * Registers a command that re-runs KubeJS server scripts, stages the Tetra data they queue,
 * commits it and then starts a datapack reload. The apply path shares state with
 * TetraScriptRegistry. Staging has to be opened before the queue event is posted and committed
 * after it, so that the event writes into the staged scope. If any step throws, the error is
 * logged and reported, and the datapack reload is skipped.
 */
package com.hp.tetra_data_kubejs.command;

import com.hp.tetra_data_kubejs.TetraDataKubejs;
import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.kube.TetraDataEvents;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;
import com.mojang.brigadier.CommandDispatcher;

import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TetraDataKubejs.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TetraDataCommands {

    private TetraDataCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the apply subcommand runs anything, and the root literal is gated by the source
        // check with level 2.
        dispatcher.register(Commands.m_82127_("hp_tetra_data_kubejs")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("apply")
                        .executes(context -> apply(context.getSource()))));
    }

    /**
     * Returns 1 on success, and 0 when the KubeJS script manager is not ready or any step in the
     * sequence throws.
     */
    private static int apply(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerScriptManager scriptManager = ServerScriptManager.instance;
        if (scriptManager == null) {
            source.m_81352_(Component.m_237113_("KubeJS server script manager is not ready yet."));
            return 0;
        }

        try {
            // Scripts are reloaded against the server's current resources, and the same resources
            // are used afterwards to update typings.
            ResourceManager resources = server.getServerResources().f_206584_();
            scriptManager.reload(resources);
            TetraScriptRegistry.beginServerStaging();
            TetraDataEvents.QUEUE.post(ScriptType.SERVER, new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
            TetraScriptRegistry.commitServerStaging();
            TetraScriptRegistry.updateTypings(resources);
        } catch (Throwable throwable) {
            TetraDataKubejs.LOGGER.error("Failed to apply queued Tetra server_scripts data", throwable);
            source.m_81352_(Component.m_237113_("Failed to reload KubeJS server_scripts. Check kubejs/logs and latest.log."));
            return 0;
        }

        source.m_288197_(
                () -> Component.m_237113_("Reloaded KubeJS server_scripts and staged hp_TetraDataEvents.queue(...). Running datapack reload..."),
                true
        );

        // Reached only after the commit and the typings update have succeeded. The pack list comes
        // from discoverNewPacks.
        ReloadCommand.m_138235_(discoverNewPacks(server), source);
        return 1;
    }

    // Rescans packs and adds every newly found pack that is not disabled to the selected set
    private static Collection<String> discoverNewPacks(MinecraftServer server) {
        // Runs before the pack lists are read, so the reads below see the rescanned state.
        server.m_129891_().m_10506_();
        // A LinkedHashSet keeps the current selection order and skips duplicates. Newly found
        // packs are appended after it in discovery order.
        Collection<String> selected = new LinkedHashSet<>(server.m_129891_().m_10523_());
        WorldData worldData = server.m_129910_();
        Collection<String> disabledPacks = worldData.m_6645_().f_244096_().m_45855_();

        for (String packId : server.m_129891_().m_10514_()) {
            if (!disabledPacks.contains(packId) && !selected.contains(packId)) {
                selected.add(packId);
            }
        }

        return selected;
    }
}
