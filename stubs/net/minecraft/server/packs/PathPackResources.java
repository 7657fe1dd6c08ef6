// Stand-in for Minecraft's folder pack: <pack>/data/<namespace>/<path>.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(Path root) {
        this.root = root;
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Path directory = root.resolve(type.getDirectory());
        if (!Files.isDirectory(directory)) {
            return Set.of();
        }
        try (Stream<Path> children = Files.list(directory)) {
            // Every folder name counts as a namespace in this stub, and an IOException yields an
            // empty set without logging; Minecraft's pack skips and logs names that are not valid
            // namespaces.
            return children.filter(Files::isDirectory).map(path -> path.getFileName().toString())
                    .collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException exception) {
            return Set.of();
        }
    }

    @Override
    public String read(PackType type, ResourceLocation location) throws IOException {
        Path file = root.resolve(type.getDirectory()).resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }

    @Override
    public Collection<ResourceLocation> list(PackType type, String namespace, String folder) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path directory = namespaceRoot.resolve(folder);
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> ResourceLocation.m_135820_(namespace + ":" + namespaceRoot.relativize(file).toString().replace('\\', '/')))
                    .filter(location -> location != null)
                    .toList();
        } catch (IOException exception) {
            return List.of();
        }
    }
}
