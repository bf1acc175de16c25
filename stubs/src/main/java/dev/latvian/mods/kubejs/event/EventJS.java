// Stand-in for KubeJS's EventJS: the base of every event handed to scripts.
package dev.latvian.mods.kubejs.event;

public class EventJS {
}
