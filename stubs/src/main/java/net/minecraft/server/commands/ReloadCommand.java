// Stand-in for Minecraft's /reload: reloads the server's data packs with the given ids.
package net.minecraft.server.commands;

import com.mojang.logging.LogUtils;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class ReloadCommand {
    private ReloadCommand() {
    }

    public static void m_138235_(Collection<String> selectedIds, CommandSourceStack source) {
        // Minecraft sends translatable messages here and handles failure on the reload's future
        // instead of a thrown exception.
        source.m_288197_(() -> Component.m_237113_("Reloading!"), true);
        try {
            source.m_81377_().reloadResources(selectedIds);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().warn("Failed to execute reload", exception);
            source.m_81352_(Component.m_237113_("Reload failed; keeping old data"));
        }
    }
}
