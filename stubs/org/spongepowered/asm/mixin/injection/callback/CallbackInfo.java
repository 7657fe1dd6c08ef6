// Stand-in for Mixin's CallbackInfo: what an injection is handed about the call it runs in.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Has no cancel(), unlike Mixin's.
 */
public class CallbackInfo {
}
