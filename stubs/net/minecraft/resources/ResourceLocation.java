// Stand-in for Minecraft's ResourceLocation: a namespace and a path, validated as Minecraft does.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/**
 * Ids order by path before namespace, so b:a sorts ahead of a:b. A missing or empty namespace
 * becomes minecraft, and tryParse gives null for a rejected id.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, "[a-z0-9_.-]*") || !valid(path, "[a-z0-9/._-]*")) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace or [a-z0-9/._-] in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", id.substring(id.indexOf(':') + 1));
    }

    /** tryParse: null for an id that is not valid. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException exception) {
            return null;
        }
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    private static boolean valid(String value, String pattern) {
        return value != null && value.matches(pattern);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
