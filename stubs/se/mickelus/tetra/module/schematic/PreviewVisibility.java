// Stand-in for Tetra's PreviewVisibility: whether a schematic may be shown.
package se.mickelus.tetra.module.schematic;

public enum PreviewVisibility {
    always,
    never
}
