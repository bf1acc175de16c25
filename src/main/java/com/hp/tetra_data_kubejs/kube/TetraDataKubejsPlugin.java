/*
 * Ties the script registry to the KubeJS lifecycle. Startup scripts fill the startup scope once.
 * Each server reload re-runs server scripts into a staging scope, then commits that scope and
 * refreshes typings.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.data.TetraScriptRegistry;
import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptType;

public class TetraDataKubejsPlugin extends KubeJSPlugin {
	@Override
	public void registerEvents() {
		TetraDataEvents.GROUP.register();
	}

	@Override
	public void initStartup() {
		// Clearing first keeps a repeated startup init from piling entries onto earlier ones.
		TetraScriptRegistry.clearStartup();
		TetraDataEvents.REGISTER.post(ScriptType.STARTUP,
				new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.STARTUP));
		TetraScriptRegistry.updateTypings();
	}

	@Override
	public void onServerReload() {
		// Staging begins before the post so scripts write into a fresh area. The commit comes
		// after the post, so a post that throws never replaces committed data.
		TetraScriptRegistry.beginServerStaging();
		TetraDataEvents.QUEUE.post(ScriptType.SERVER,
				new TetraDataRegistryEventJS(TetraScriptRegistry.Scope.SERVER_STAGING));
		TetraScriptRegistry.commitServerStaging();
		TetraScriptRegistry.updateTypings();
	}

	@Override
	public void generateAssetJsons(AssetJsonGenerator generator) {
		TetraScriptRegistry.generateAssetJsons(generator);
	}
}
