// Stand-in for Tetra's config: whether module progression (honing) is on.
package se.mickelus.tetra;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigHandler {
    public static final AtomicBoolean moduleProgression = new AtomicBoolean(true);

    private ConfigHandler() {
    }
}
