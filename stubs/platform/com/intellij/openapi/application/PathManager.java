/*
 * Stand-in for the IntelliJ Platform: the IDE's own folders, under the system property
 * codeghost.standin.home (default ~/.config/codeghost-standin): config/ and system/.
 */
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
    private PathManager() {}
    private static Path home() {
        String home = System.getProperty("codeghost.standin.home");
        return home != null && !home.isBlank() ? Path.of(home) : Path.of(System.getProperty("user.home"), ".config", "codeghost-standin");
    }
    public static Path getConfigDir() { return home().resolve("config"); }
    public static Path getSystemDir() { return home().resolve("system"); }
}
