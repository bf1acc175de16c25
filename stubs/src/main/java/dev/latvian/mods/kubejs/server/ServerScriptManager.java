// Stand-in for KubeJS's ServerScriptManager: the server scripts, and the hook that wraps the server's data packs
// between KubeJS's low and high virtual packs on every data load.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;

import java.util.LinkedList;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixins;

public class ServerScriptManager extends ScriptManager {
    public static ServerScriptManager instance;

    public ServerScriptManager() {
        super(ScriptType.SERVER);
    }

    public void reload(ResourceManager resourceManager) {
        loadFromDirectory();
    }

    public MultiPackResourceManager wrapResourceManager(CloseableResourceManager original) {
        VirtualKubeJSDataPack virtualDataPackLow = new VirtualKubeJSDataPack();
        VirtualKubeJSDataPack virtualDataPackHigh = new VirtualKubeJSDataPack();
        LinkedList<PackResources> packs = new LinkedList<>(original.m_7536_().toList());
        // KubeJS posts its low and high priority data events into these packs; this stub posts
        // neither.
        packs.addFirst(virtualDataPackLow);
        packs.addLast(virtualDataPackHigh);
        MultiPackResourceManager wrappedResourceManager = MultiPackResourceManager.of(PackType.SERVER_DATA, packs);
        reload(wrappedResourceManager);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::onServerReload);
        return Mixins.atReturn(ServerScriptManager.class, "wrapResourceManager", wrappedResourceManager,
                new Object[] {original}, virtualDataPackLow, virtualDataPackHigh, packs, wrappedResourceManager);
    }
}
