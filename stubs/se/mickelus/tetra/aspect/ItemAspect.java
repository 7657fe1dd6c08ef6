// Stand-in for Tetra's ItemAspect: a named aspect of a module (e.g. edged_weapon).
package se.mickelus.tetra.aspect;

public record ItemAspect(String key) {
    @Override
    public String toString() {
        return key;
    }
}
