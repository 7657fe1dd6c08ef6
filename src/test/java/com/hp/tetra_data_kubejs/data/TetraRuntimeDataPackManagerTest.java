package com.hp.tetra_data_kubejs.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;

import org.junit.jupiter.api.Test;

class TetraRuntimeDataPackManagerTest {
    /**
     * A server started earlier in this JVM leaves its manager attached, so the test detaches it by
     * reflection for its duration and puts it back afterwards.
     */
    @Test
    void refreshWithAManagerThatIsNotMultiPackDoesNothingWhileNoneIsAttached() throws Exception {
        Field attached = TetraRuntimeDataPackManager.class.getDeclaredField("attachedManager");
        attached.setAccessible(true);
        Object previous = attached.get(null);
        // Cleared so currentManager() shows only what refresh did.
        attached.set(null, null);
        try {
            // A plain FallbackResourceManager is not a MultiPackResourceManager, so refresh
            // attaches nothing and returns false.
            assertFalse(TetraRuntimeDataPackManager.refresh(new FallbackResourceManager(PackType.SERVER_DATA, "tetra")));
            assertNull(TetraRuntimeDataPackManager.currentManager());
        } finally {
            // Restored in finally so later tests in this JVM still see the server's manager.
            attached.set(null, previous);
        }
    }
}
