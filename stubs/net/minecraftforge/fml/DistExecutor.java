// Stand-in for Forge's DistExecutor: runs code only on the given side. This host is a dedicated
// server.
package net.minecraftforge.fml;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    /**
     * Fixed side; Forge takes it from the running environment.
     */
    public static final Dist SIDE = Dist.DEDICATED_SERVER;

    private DistExecutor() {
    }

    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Callable<T>> toRun) {
        if (dist != SIDE) {
            return null;
        }
        try {
            return toRun.get().call();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
