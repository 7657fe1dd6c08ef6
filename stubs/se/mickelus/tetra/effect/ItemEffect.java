// Stand-in for Tetra's ItemEffect: Tetra keeps every effect it creates in effectMap; this host
// creates none.
package se.mickelus.tetra.effect;

import java.util.HashMap;
import java.util.Map;

public class ItemEffect {
    private static final Map<String, ItemEffect> effectMap = new HashMap<>();
}
