// Stand-in for Tetra's SchematicDefinition: a schematic's data.
package se.mickelus.tetra.module.schematic;

import se.mickelus.tetra.module.schematic.requirement.CraftingRequirement;

/**
 * Holds only the fields the schematic checks use; Tetra's definition also has outcomes and more.
 */
public class SchematicDefinition {
    public String key;
    public String[] slots = new String[0];
    public boolean hone;
    public String[] applicableMaterials = new String[0];
    public int materialRevealSlot = -1;
    public CraftingRequirement requirement;
    public PreviewVisibility preview = PreviewVisibility.always;
}
