// Stand-in for Minecraft's Resource: one file of one pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class Resource {
    private final PackResources source;
    private final PackType type;
    private final ResourceLocation location;

    public Resource(PackResources source, PackType type, ResourceLocation location) {
        this.source = source;
        this.type = type;
        this.location = location;
    }

    public String sourcePackId() {
        return source.packId();
    }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        String text = source.read(type, location);
        if (text == null) {
            throw new IOException("Missing " + location + " in " + source.packId());
        }
        return new BufferedReader(new StringReader(text));
    }
}
