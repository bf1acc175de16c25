// Stand-in for Mixin's CallbackInfoReturnable: the target's return value; setting one cancels the target.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        this.name = name;
        this.cancellable = cancellable;
        this.returnValue = returnValue;
    }

    /**
     * No cancel() exists here, and Mixin throws CancellationException rather than
     * IllegalStateException.
     */
    public void setReturnValue(R returnValue) {
        if (!cancellable) {
            throw new IllegalStateException("The injection into " + name + " is not cancellable");
        }
        this.returnValue = returnValue;
        this.cancelled = true;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
