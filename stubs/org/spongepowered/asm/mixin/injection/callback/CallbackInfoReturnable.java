// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that carries the return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    /**
     * Unlike Mixin, this does not cancel.
     */
    public void setReturnValue(R value) {
        returnValue = value;
    }
}
