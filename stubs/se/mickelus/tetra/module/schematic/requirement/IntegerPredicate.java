// Stand-in for Tetra's IntegerPredicate: an optional lower and upper bound, both inclusive.
package se.mickelus.tetra.module.schematic.requirement;

public class IntegerPredicate {
    private final Integer min;
    private final Integer max;

    public IntegerPredicate(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public boolean test(int value) {
        return (min == null || value >= min) && (max == null || value <= max);
    }
}
