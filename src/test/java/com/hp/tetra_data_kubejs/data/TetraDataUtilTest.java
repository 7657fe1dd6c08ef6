/*
 * Pins the key and path rules of TetraDataUtil. It covers how user keys are normalised, how folder
 * and variant keys keep one trailing slash, and how data ids and keys map to and from tetra
 * resource paths. It also covers which keys count as material keys and how schematic slot
 * translation keys are numbered.
 */
package com.hp.tetra_data_kubejs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class TetraDataUtilTest {
    @Test
    void keysDropTetraPrefixTurnBackslashesAndStripEndSlashes() {
        // The input is trimmed, the tetra: prefix is dropped, backslashes become slashes, and
        // slashes at both ends are stripped.
        assertEquals("sword/blade", TetraDataUtil.normalizeKey(" tetra:\\sword\\blade\\ "));
        assertEquals("sword/blade", TetraDataUtil.normalizeKey("//sword/blade//"));
        // Upper case fails as an invalid resource location, while keys that end up empty fail with
        // IllegalArgumentException.
        assertThrows(ResourceLocationException.class, () -> TetraDataUtil.normalizeKey("Sword/Blade"));
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.normalizeKey("tetra:/"));
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.normalizeKey("  "));
    }

    @Test
    void folderAndVariantKeysKeepOneTrailingSlashAndCollapseDoubleSlashes() {
        assertEquals("blade/", TetraDataUtil.normalizeFolderKey("tetra:blade"));
        assertEquals("sword/blade/", TetraDataUtil.normalizeFolderKey("\\sword//blade/"));
        // Repeated slashes collapse to one, and unlike a folder key the variant key keeps upper
        // case, as Blade shows.
        assertEquals("sword/Blade/", TetraDataUtil.normalizeVariantKey("///sword///Blade/"));
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.normalizeVariantKey("tetra:"));
    }

    @Test
    void dataIdsAndKeysFromPaths() {
        // The directory loses its slashes and is lower-cased, the key is normalised, and .json is
        // appended.
        assertEquals(new ResourceLocation("tetra", "modules/sword/blade.json"), TetraDataUtil.dataId("/Modules/", "tetra:sword/blade"));
        assertEquals("sword/blade", TetraDataUtil.extractKeyFromPath("modules", "modules/sword/blade.json"));
        // A path outside the given directory or without the .json extension is refused.
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.extractKeyFromPath("modules", "materials/sword/blade.json"));
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.extractKeyFromPath("modules", "modules/sword/blade.txt"));
    }

    @Test
    void materialKeysHaveAKnownCategoryBeforeTheirLastSlash() {
        assertTrue(TetraDataUtil.isMaterialKey("tetra:metal/iron"));
        // Exactly one slash with a known category before it: metal qualifies and sword does not,
        // while two slashes or none fail.
        assertFalse(TetraDataUtil.isMaterialKey("metal/sub/iron"));
        assertFalse(TetraDataUtil.isMaterialKey("iron"));
        assertFalse(TetraDataUtil.isMaterialKey("sword/iron"));
    }

    @Test
    void schematicSlotKeysStartAtOne() {
        assertEquals("tetra/schematic/sword/blade.slot1", TetraDataUtil.schematicSlotKey("sword/blade", 1));
        // Slot numbers below one are refused.
        assertThrows(IllegalArgumentException.class, () -> TetraDataUtil.schematicSlotKey("sword/blade", 0));
    }
}
