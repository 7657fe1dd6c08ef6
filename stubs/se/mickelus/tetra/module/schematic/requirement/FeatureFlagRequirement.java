// Stand-in for Tetra's feature flag requirement: the feature is on.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.FeatureFlag;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class FeatureFlagRequirement implements CraftingRequirement {
    private final FeatureFlag feature;

    public FeatureFlagRequirement(FeatureFlag feature) {
        this.feature = feature;
    }

    @Override
    public boolean test(CraftingContext context) {
        return feature.isEnabled();
    }
}
