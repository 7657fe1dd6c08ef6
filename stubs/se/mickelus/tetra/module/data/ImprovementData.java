// Stand-in for Tetra's ImprovementData: an improvement at a level.
package se.mickelus.tetra.module.data;

public class ImprovementData extends VariantData {
    public int level;
}
