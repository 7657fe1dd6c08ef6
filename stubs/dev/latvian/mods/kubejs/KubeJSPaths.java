// Stand-in for KubeJS's KubeJSPaths: its folders under the game folder (the working directory).
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

public interface KubeJSPaths {
    Path GAME_DIRECTORY = Path.of("").toAbsolutePath();
    Path DIRECTORY = GAME_DIRECTORY.resolve("kubejs");
    Path STARTUP_SCRIPTS = DIRECTORY.resolve("startup_scripts");
    Path SERVER_SCRIPTS = DIRECTORY.resolve("server_scripts");
}
