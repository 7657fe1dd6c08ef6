// Stand-in for Tetra's FeatureFlag: a named feature that is on or off.
package se.mickelus.tetra;

public final class FeatureFlag {
    private final String name;
    private final boolean enabled;

    public FeatureFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
