/*
 * Exposes the namespace-to-manager map of MultiPackResourceManager, so the server script mixin can
 * add a pack to namespaces after the manager has been built.
 */
package com.hp.tetra_data_kubejs.mixin;

import java.util.Map;

import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPackResourceManager.class)
public interface MultiPackResourceManagerAccessor {
	@Accessor("namespacedManagers")
	Map<String, FallbackResourceManager> tetraDataKubejs$getNamespacedManagers();
}
