/*
 * Runs after KubeJS wraps the server resource manager. It pushes registered Tetra script data into
 * the high-priority virtual data pack and refreshes typings from the wrapped manager. It then adds
 * that pack directly to the wrapped manager's per-namespace managers, because the pack gains data
 * after the manager already exists.
 */
package com.hp.tetra_data_kubejs.mixin;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.util.LinkedList;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(ServerScriptManager.class)
public class ServerScriptManagerMixin {
	/**
	 * CAPTURE_FAILHARD makes loading fail if the target's locals stop matching the parameters
	 * below, rather than binding wrong values.
	 */
	@Inject(
			method = "wrapResourceManager",
			at = @At("RETURN"),
			locals = LocalCapture.CAPTURE_FAILHARD,
			remap = false
	)
	private void tetraDataKubejs$injectScriptedDataAfterReload(
			CloseableResourceManager resourceManager,
			CallbackInfoReturnable<MultiPackResourceManager> cir,
			VirtualKubeJSDataPack virtualDataPackLow,
			VirtualKubeJSDataPack virtualDataPackHigh,
			LinkedList<?> packs,
			MultiPackResourceManager wrappedResourceManager
	) {
		// Injection runs before the namespace loop, so namespaces created by injected data are
		// covered by it.
		TetraScriptRegistry.inject(virtualDataPackHigh, wrappedResourceManager);
		TetraScriptRegistry.updateTypings(wrappedResourceManager);

		// Make the high-priority virtual pack visible for every namespace it now provides
		Map<String, FallbackResourceManager> namespacedManagers = ((MultiPackResourceManagerAccessor) wrappedResourceManager).tetraDataKubejs$getNamespacedManagers();
		for (String namespace : virtualDataPackHigh.m_5698_(PackType.SERVER_DATA)) {
			// A namespace with no manager gets a new one. The identity check stops the pack from
			// being added twice to a manager that already holds it.
			FallbackResourceManager namespacedManager = namespacedManagers.computeIfAbsent(namespace, ns -> new FallbackResourceManager(PackType.SERVER_DATA, ns));
			if (namespacedManager.m_7536_().noneMatch(pack -> pack == virtualDataPackHigh)) {
				namespacedManager.m_215377_(virtualDataPackHigh);
			}
		}
	}
}
