// Stand-in for Minecraft's integrated server: a world's data packs, loaded through KubeJS's resource manager hook,
// its commands, and Tetra reading its modules on every reload.
package net.minecraft.server;

import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import se.mickelus.tetra.module.ModuleRegistry;

public class MinecraftServer {
    public record ReloadableResources(CloseableResourceManager f_206584_) {
    }

    private final PackRepository packRepository;
    private final WorldData worldData;
    private final Commands commands = new Commands();
    private ReloadableResources resources;

    public MinecraftServer(Path worldDirectory) throws IOException {
        this.packRepository = new PackRepository(worldDirectory.resolve("datapacks"));
        this.worldData = WorldData.load(worldDirectory);
    }

    // Enabled packs first, then every other found pack that is not disabled; then the commands are registered
    public void start() {
        ServerScriptManager.instance = new ServerScriptManager();
        packRepository.m_10506_();
        DataPackConfig config = worldData.m_6645_().f_244096_();
        Set<String> ids = new LinkedHashSet<>(config.getEnabled());
        ids.addAll(packRepository.m_10514_());
        ids.removeAll(config.m_45855_());
        reloadResources(ids);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /**
     * This stub reloads at once on the calling thread and returns nothing; Minecraft's
     * reloadResources returns a CompletableFuture and loads the packs asynchronously.
     */
    public void reloadResources(Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        CloseableResourceManager manager = ServerScriptManager.instance.wrapResourceManager(
                MultiPackResourceManager.of(PackType.SERVER_DATA, packRepository.openAllSelected()));
        if (resources != null) {
            resources.f_206584_().close();
        }
        resources = new ReloadableResources(manager);
        DataPackConfig config = worldData.m_6645_().f_244096_();
        worldData.setDataConfiguration(new WorldDataConfiguration(new DataPackConfig(List.copyOf(packRepository.m_10523_()), config.m_45855_())));
        ModuleRegistry.instance.loadModules(manager);
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    public PackRepository m_129891_() {
        return packRepository;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public Commands getCommands() {
        return commands;
    }

    public void stop() {
        ServerScriptManager.instance = null;
        if (resources != null) {
            resources.f_206584_().close();
        }
    }
}
