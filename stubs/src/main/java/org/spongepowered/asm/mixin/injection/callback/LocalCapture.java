// Stand-in for Mixin's LocalCapture: whether a handler receives the target's local variables.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Only two of Mixin's five constants.
 */
public enum LocalCapture {
    NO_CAPTURE,
    CAPTURE_FAILHARD
}
