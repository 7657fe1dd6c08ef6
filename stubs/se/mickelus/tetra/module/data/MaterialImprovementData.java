// Stand-in for Tetra's MaterialImprovementData: an improvement that takes a material.
package se.mickelus.tetra.module.data;

public class MaterialImprovementData extends ImprovementData {
}
