/*
 * Runtime discovery against the real runtime stand-in: RuntimeLocator.discover by the configured
 * path, by CODEGHOST_EXECUTABLE and on PATH (the last two in a child JVM, since a test cannot set
 * its own environment), and inspect taking the legacy path for a fixture that only knows
 * "ide --stdio".
 */
package cn.ixtadex.codeghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ixtadex.codeghost.bridge.StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Locates the runtime by configured path, by environment variable, by PATH, and by the older
 * stdio-only interface.
 */
class RuntimeDiscoveryTest {
    /**
     * Temporary directory that serves as user.home for the child JVM and holds the fixture script.
     */
    @TempDir Path home;

    /** Child JVM entry: prints what discover finds for the configured path given, if any. */
    public static void main(String[] args) throws Exception {
        // Without an argument, an empty configured path is passed, so discovery has to use the
        // other sources.
        System.out.print(RuntimeLocator.discover(args.length > 0 ? args[0] : "").path());
    }

    private String discoverInChild(Map<String, String> environment) throws Exception {
        // Starts the same java binary with the same class path, runs this class's main, and points
        // user.home at the temporary directory.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, RuntimeDiscoveryTest.class.getName());
        // Removes any inherited CODEGHOST_EXECUTABLE so that only the given map sets it.
        builder.environment().remove("CODEGHOST_EXECUTABLE");
        builder.environment().putAll(environment);
        // stderr is discarded. stdout is read to the end before waitFor, so the child cannot block
        // on a full pipe.
        Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // On a non-zero exit, the child's output becomes the failure message.
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    @Test
    void discoverFindsTheStandInByConfiguredPathEnvironmentAndPath() throws Exception {
        // Discovery from an explicit path returns that same path and the current interface, not
        // the legacy one.
        RuntimeLocator.Runtime configured = RuntimeLocator.discover(StandIn.EXE.toString());
        assertEquals(StandIn.EXE.toString(), configured.path());
        assertFalse(configured.legacy());
        assertTrue(configured.capabilities().containsAll(List.of("inspection-stdio", "scoped-approval", "plan-review")));
        assertEquals(StandIn.EXE.toString(), discoverInChild(Map.of("CODEGHOST_EXECUTABLE", StandIn.EXE.toString())));
        // The PATH entries are joined with ':', the Unix separator, with the executable's folder
        // first.
        assertEquals(StandIn.EXE.toString(), discoverInChild(Map.of("PATH", StandIn.EXE.getParent() + ":" + System.getenv("PATH"))));
    }

    @Test
    void inspectTakesTheLegacyPathForARuntimeThatOnlyKnowsStdio() throws Exception {
        Path fixture = home.resolve("old/codeghost");
        Files.createDirectories(fixture.getParent());
        // A bash wrapper that passes only "--help" and "ide --stdio" to StandIn.EXE and exits 2
        // with "unknown command" for anything else.
        Files.writeString(fixture, """
                #!/bin/bash
                # Test fixture: an older runtime that answers --help and "ide --stdio" only.
                case "$*" in
                    --help|"ide --stdio") exec "%s" "$@" ;;
                    *) echo "unknown command" >&2; exit 2 ;;
                esac
                """.formatted(StandIn.EXE));
        // Owner-only read, write and execute permissions, so inspect can run the script.
        Files.setPosixFilePermissions(fixture, PosixFilePermissions.fromString("rwx------"));
        // Because the wrapper rejects every other command, inspect falls back to the legacy mode,
        // describes it as outdated, and still reports these capabilities.
        RuntimeLocator.Runtime legacy = RuntimeLocator.inspect(fixture);
        assertTrue(legacy.legacy());
        assertEquals("CodeGhost （兼容程序，建议更新）", legacy.description());
        assertTrue(legacy.capabilities().containsAll(List.of("model-route", "scoped-approval", "stream")));
    }
}
