/*
 * Declares the KubeJS event group for scripts, with a startup event and a server event that both
 * hand scripts a TetraDataRegistryEventJS.
 */
package com.hp.tetra_data_kubejs.kube;

import com.hp.tetra_data_kubejs.kube.event.TetraDataRegistryEventJS;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

public final class TetraDataEvents {
	public static final String KUBEJS_NAME = "hp_TetraDataEvents";
	public static final EventGroup GROUP = EventGroup.of(KUBEJS_NAME);

	/**
	 * Fired while startup scripts load; QUEUE below fires on each server reload.
	 */
	public static final EventHandler REGISTER = GROUP.startup("register", () -> TetraDataRegistryEventJS.class);
	public static final EventHandler QUEUE = GROUP.server("queue", () -> TetraDataRegistryEventJS.class);

	private TetraDataEvents() {
	}
}
