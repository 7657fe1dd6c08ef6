// Stand-in for Minecraft's Resource: one file of one pack, read when it is opened.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class Resource {
    private final TextSupplier text;

    public Resource(TextSupplier text) {
        this.text = text;
    }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new StringReader(text.get()));
    }

    /** The file's text, read from its pack. */
    @FunctionalInterface
    public interface TextSupplier {
        String get() throws IOException;
    }
}
