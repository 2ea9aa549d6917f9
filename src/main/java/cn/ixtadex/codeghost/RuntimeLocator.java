/*
 * Finds a local CodeGhost executable and verifies it by running it and parsing what it prints.
 * discover tries the configured path and CODEGHOST_EXECUTABLE first. Only if those fail does it
 * build the wider list: the runtime notice file, registry locations, install folders, PATH,
 * shallow folder scans and running processes. chooseCandidates probes each usable path under a
 * shared 180-second deadline and a 40-candidate cap, returning the first non-legacy runtime, else
 * the first legacy one. inspect tries "ide info" first, then falls back to a help check and the
 * older "ide --stdio" handshake.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class RuntimeLocator {
    /**
     * One overall budget for a whole discovery pass, and also the ceiling for any single inspect
     * call.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(180);
    /**
     * Caps both how many paths add collects and how many candidates chooseCandidates takes.
     */
    private static final int MAX_CANDIDATES = 40;

    /**
     * legacy is true only for runtimes recognised by parseLegacy, whose version is empty.
     * description strips one leading v, so "v1.2" and "1.2" both show as v1.2.
     */
    public record Runtime(String path, String version, Set<String> capabilities, boolean legacy) {
        public String description() { return "CodeGhost "+(legacy ? "（兼容程序，建议更新）" : "v"+version.replaceFirst("^v",""));}
    }

    /**
     * Lets callers replace the process-based inspect. The timeout passed in is what remains of the
     * shared deadline.
     */
    @FunctionalInterface
    public interface Probe { Runtime inspect(Path path, Duration timeout) throws IOException, InterruptedException; }

    @FunctionalInterface
    public interface Candidates { List<Path> read() throws InterruptedException; }

    private RuntimeLocator() {}

    /**
     * Explicit paths go through add, so a missing or non-executable configured path is silently
     * dropped. The fallback lambda, and with it the PowerShell call in ProgramLocations.read, runs
     * only after every explicit path has failed.
     */
    public static Runtime discover(String configured) throws IOException, InterruptedException {
        var explicit = new LinkedHashSet<Path>();
        add(explicit, configured);
        add(explicit, System.getenv("CODEGHOST_EXECUTABLE"));
        return choosePreferred(List.copyOf(explicit), () -> candidates(configured, System.getenv(),
                Path.of(System.getProperty("user.home")), ProgramLocations.read()), RuntimeLocator::inspect);
    }

    /** 手动或环境覆盖显式优先；只有确定没有新版候选时才使用已知旧版。 */
    public static Runtime choosePreferred(List<Path> preferred, Candidates fallback, Probe probe) throws IOException, InterruptedException {
        // seen records every path already handed out, so fallback candidates repeating an explicit
        // path are not probed twice.
        var seen = new LinkedHashSet<Path>();
        // The iterator is lazy: the fallback list is read only when the preferred paths run out,
        // and only once because of expanded.
        var candidates = new Iterator<Path>() {
            private Iterator<Path> values = preferred.iterator();
            private boolean expanded;
            public boolean hasNext() {
                if (values.hasNext()) return true;
                if (expanded) return false;
                expanded = true;
                // An interrupt during fallback.read is re-asserted on the thread and ends
                // iteration. chooseCandidates then sees the flag and throws InterruptedException.
                try { values = fallback.read().stream().filter(path -> !seen.contains(path)).iterator(); }
                catch (InterruptedException exception) { Thread.currentThread().interrupt(); return false; }
                return values.hasNext();
            }
            public Path next() { var path = values.next(); seen.add(path); return path; }
        };
        // The lambda returns the same iterator every time, so this Iterable can be walked only
        // once.
        return chooseCandidates(() -> candidates, probe);
    }

    public static Runtime choose(List<Path> candidates, Probe probe) throws IOException, InterruptedException {
        return chooseCandidates(candidates, probe);
    }

    /**
     * Example: if candidate A is legacy and B is current, B is returned. If only legacy runtimes
     * answer, the first of them is returned after the loop.
     */
    private static Runtime chooseCandidates(Iterable<Path> candidates, Probe probe) throws IOException, InterruptedException {
        Runtime firstLegacy = null;
        var deadline = System.nanoTime()+PROBE_TIMEOUT.toNanos();
        int probed = 0;
        for (var candidate : candidates) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("程序识别已中断");
            // probed counts every candidate taken, including ones then skipped as unusable.
            // Passing the deadline also just ends the loop, leaving the result to the checks after
            // it.
            if (probed++ >= MAX_CANDIDATES || System.nanoTime() > deadline) break;
            if (!usable(candidate)) continue;
            // A candidate that fails to start, times out or answers wrongly throws IOException and
            // is skipped. InterruptedException is not caught and ends the search.
            try {
                // Each probe gets the remaining shared time, at least one nanosecond, so a slow
                // candidate can use up the budget of those after it.
                var runtime = probe.inspect(candidate, Duration.ofNanos(Math.max(1, deadline-System.nanoTime())));
                if (!runtime.legacy()) return runtime;
                if (firstLegacy == null) firstLegacy = runtime;
            } catch (IOException ignored) {}
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("程序识别已中断");
        if (firstLegacy != null) return firstLegacy;
        throw new IOException("未找到本地核心，请选择已下载的 CodeGhost 程序；无需打开PC窗口。");
    }

    public static List<Path> candidates(String configured, Map<String, String> env, Path home) {
        return candidates(configured, env, home, new ProgramLocations.Locations(List.of(), List.of()));
    }

    /**
     * Insertion order sets priority, since the LinkedHashSet keeps it and add stops accepting at
     * 40 entries. The order is: configured path, environment override, notice file, registry
     * programs, LOCALAPPDATA and Program Files subfolders, PATH, shallow scans, the macOS bundle,
     * then running processes.
     */
    public static List<Path> candidates(String configured, Map<String, String> env, Path home, ProgramLocations.Locations locations) {
        var values = new LinkedHashSet<Path>();
        add(values, configured);
        add(values, env.get("CODEGHOST_EXECUTABLE"));
        // 这是本地运行时通告，不是固定版本或固定安装路径。
        var localAppData = env.get("LOCALAPPDATA");
        // Without LOCALAPPDATA the notice file is looked for under the home folder. That is the
        // Application Support path when os.name contains mac, and .local/share otherwise.
        readLocator(localAppData == null ? home.resolve(System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac")
                ? "Library/Application Support/CodeGhost/ide-runtime.json" : ".local/share/CodeGhost/ide-runtime.json")
                : Path.of(localAppData, "CodeGhost", "ide-runtime.json"), values);
        for (var program : locations.programs()) add(values, program);
        for (var root : List.of(env.getOrDefault("LOCALAPPDATA", ""), env.getOrDefault("ProgramFiles", ""),
                env.getOrDefault("ProgramFiles(x86)", ""))) {
            if (root.isBlank()) continue;
            for (var child : List.of("CodeGhost/CodeGhost.exe", "Programs/CodeGhost/CodeGhost.exe")) addChild(values, root, child);
        }
        // Each PATH entry is joined with CodeGhost.exe on Windows and with codeghost elsewhere.
        for (var entry : env.getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) addChild(values, entry, isWindows() ? "CodeGhost.exe" : "codeghost");
        }
        for (var folder : List.of("Desktop", "Downloads", "Applications")) shallow(home.resolve(folder), values);
        for (var directory : locations.directories()) {
            try { shallow(Path.of(directory), values); } catch (InvalidPathException ignored) {}
        }
        add(values, "/Applications/CodeGhost.app/Contents/MacOS/CodeGhost");
        // Only the first 4096 processes are examined. The pattern accepts CodeGhost alone, or
        // followed by a space, dot, dash or underscore and anything after, in any case, such as
        // codeghost-cli.exe.
        ProcessHandle.allProcesses().limit(4096).forEach(process -> process.info().command().ifPresent(command -> {
            try {
                var name = Path.of(command).getFileName().toString();
                if (name.matches("(?i)CodeGhost(?:[-_ .].*)?(?:\\.exe)?")) add(values, command);
            } catch (InvalidPathException ignored) {}
        }));
        // A second guard, since add already refuses entries past 40.
        return values.stream().limit(MAX_CANDIDATES).toList();
    }

    /**
     * Reads a notice of at most 16384 bytes that is not a symbolic link. Its path and launcher
     * fields are accepted only when productId names this product; any read or parse error leaves
     * values unchanged.
     */
    private static void readLocator(Path file, Set<Path> values) {
        try {
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 16_384) return;
            var root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if ("cn.ixtadex.codeghost".equals(value(root, "productId"))) { add(values, value(root, "path")); add(values, value(root, "launcher")); }
        } catch (IOException | RuntimeException ignored) {}
    }

    private static void addChild(Set<Path> values, String directory, String child) {
        // Strips one leading and one trailing double quote, so a quoted entry like "C:\Tools"
        // becomes C:\Tools before the child is appended.
        try { add(values, Path.of(directory.replaceAll("^\"|\"$", "")).resolve(child).toString()); }
        catch (InvalidPathException ignored) {}
    }

    /**
     * Looks one level deep at up to 512 entries whose names contain codeghost. A matching file is
     * added as is, and a matching folder is added with CodeGhost.exe or codeghost appended; links
     * are never followed.
     */
    private static void shallow(Path directory, Set<Path> values) {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return;
        try (var paths = Files.list(directory)) {
            for (var path : paths.limit(512).toList()) {
                var name = path.getFileName().toString();
                if (!name.toLowerCase(Locale.ROOT).contains("codeghost")) continue;
                // The lookbehind lets names containing 免安装 through while skipping other names
                // containing 安装, as well as setup, install, uninstall and 卸载.
                if (name.matches("(?i).*(setup|install|uninstall|(?<!免)安装|卸载).*")) continue;
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) add(values, path.toString());
                else if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) add(values, path.resolve(isWindows() ? "CodeGhost.exe" : "codeghost").toString());
            }
        } catch (IOException | SecurityException ignored) {}
    }

    private static void add(Set<Path> values, String value) {
        // Returns silently on null, blank, a full set or an invalid path. The stored path is
        // absolute and normalized, so a/./b and a/b are kept once.
        if (value == null || value.isBlank() || values.size() >= MAX_CANDIDATES) return;
        try {
            var path = Path.of(value.strip().replaceAll("^\"|\"$", ""));
            if (usable(path)) values.add(path.toAbsolutePath().normalize());
        } catch (InvalidPathException ignored) {}
    }

    private static boolean isWindows() { return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win"); }

    /**
     * A path qualifies only if it is absolute and a regular file reached without following links.
     * It must not be an installer-named .exe, nor the CodeGhost.exe inside a portable-releases
     * folder named by 64 hex characters. It must end in .exe on Windows and be executable
     * elsewhere.
     */
    private static boolean usable(Path path) {
        return path.isAbsolute() && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && !path.toString().matches("(?i).*[\\\\/]CodeGhost[\\\\/]portable-releases[\\\\/][a-f0-9]{64}[\\\\/]CodeGhost\\.exe")
                && !path.getFileName().toString().matches("(?i).*(setup|install|uninstall|(?<!免)安装|卸载).*\\.exe")
                && (isWindows() ? path.toString().toLowerCase(Locale.ROOT).endsWith(".exe") : Files.isExecutable(path));
    }

    public static Runtime inspect(Path path) throws IOException, InterruptedException { return inspect(path, PROBE_TIMEOUT); }

    /**
     * ide info may use the full budget, capped at 180 seconds. Each fallback call gets at most 15
     * seconds of what remains of the same deadline, so with 20 seconds given and ide info taking
     * 10, --help gets at most 10.
     */
    private static Runtime inspect(Path path, Duration probeTimeout) throws IOException, InterruptedException {
        if (!usable(path)) throw new IOException("请选择已下载或已安装的 CodeGhost 程序，勿选择安装器或解压缓存。");
        var deadline = System.nanoTime()+probeTimeout.toNanos();
        var output = run(List.of(path.toString(), "ide", "info"),
                probeTimeout.compareTo(PROBE_TIMEOUT) > 0 ? PROBE_TIMEOUT : probeTimeout);
        try {
            return parse(path, output);
        } catch (IllegalArgumentException parseError) {
            // 只为旧版完成有界帮助探测；先读帮助，再尝试兼容握手。
            var firstBudget = Math.min(Duration.ofSeconds(15).toNanos(), deadline-System.nanoTime());
            if (firstBudget <= 0) throw new IOException("程序识别超时，请重试。");
            var help = run(List.of(path.toString(), "--help"), Duration.ofNanos(firstBudget));
            // The legacy handshake is tried only when the help text mentions "codeghost ide
            // --stdio". Otherwise the original parse error is attached as the cause.
            if (help.contains("codeghost ide --stdio")) {
                var secondBudget = Math.min(Duration.ofSeconds(15).toNanos(), deadline-System.nanoTime());
                if (secondBudget <= 0) throw new IOException("兼容程序识别超时，请重试。");
                return parseLegacy(path, run(List.of(path.toString(), "ide", "--stdio"), Duration.ofNanos(secondBudget)));
            }
            throw new IOException("所选程序不是兼容的 CodeGhost，请重新识别。", parseError);
        }
    }

    /**
     * The whole output must be one JSON object with this productId, protocolVersion 1, the four
     * listed capabilities, and a version of 1 to 80 letters, digits or ._+-. Every failure,
     * including missing fields, becomes IllegalArgumentException, which inspect uses to switch to
     * the legacy path.
     */
    public static Runtime parse(Path path, String output) {
        try {
            var root = JsonParser.parseString(output.strip()).getAsJsonObject();
            if (!"cn.ixtadex.codeghost".equals(value(root, "productId")) || root.get("protocolVersion").getAsInt() != 1) {
                throw new IllegalArgumentException("程序协议不兼容");
            }
            var version = value(root, "version");
            var capabilities = new LinkedHashSet<String>();
            root.getAsJsonArray("capabilities").forEach(item -> capabilities.add(item.getAsString()));
            if (!capabilities.containsAll(Set.of("inspect", "configuration", "history", "model-route"))
                    || !version.matches("[A-Za-z0-9._+-]{1,80}")) throw new IllegalArgumentException("程序能力不完整");
            return new Runtime(path.toString(), version, Set.copyOf(capabilities), false);
        } catch (RuntimeException exception) { throw new IllegalArgumentException("无法识别程序能力", exception); }
    }

    public static Runtime parseLegacy(Path path, String output) throws IOException {
        try {
            // Only the first output line is read as the hello message. Empty output cannot become
            // an object and ends in the IOException below.
            var root = JsonParser.parseString(output.lines().findFirst().orElse("")).getAsJsonObject();
            if (!"hello".equals(value(root, "type")) || !"CodeGhost".equals(value(root, "engine"))
                    || root.get("protocolVersion").getAsInt() != 1) throw new IllegalArgumentException("缺少兼容握手");
            var capabilities = new LinkedHashSet<String>();
            root.getAsJsonArray("capabilities").forEach(item -> capabilities.add(item.getAsString()));
            // A hello lacking any of the three capabilities is reported as needing an update,
            // separately from a malformed handshake.
            if (!capabilities.containsAll(Set.of("model-route", "scoped-approval", "stream")))
                throw new IOException("此旧版缺少固定模型连接能力，请更新 CodeGhost 程序；已有会话会保留。");
            return new Runtime(path.toString(), "", Set.copyOf(capabilities), true);
        } catch (RuntimeException exception) {
            throw new IOException("所选旧版程序不支持安全的 IDEA 连接，请更新 CodeGhost。", exception);
        }
    }

    /**
     * Output goes to a temporary file rather than a pipe, stderr is discarded and stdin is closed
     * at once, so the child cannot block on a full pipe or wait for input. The file is read as
     * UTF-8 only after the process exits within the timeout with at most 64 KiB of output.
     */
    public static String run(List<String> command, Duration timeout) throws IOException, InterruptedException {
        var stdout = Files.createTempFile("codeghost-program-check-", ".txt");
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectOutput(stdout.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) throw new IOException("程序启动较慢，请稍后重新识别。");
            if (Files.size(stdout) > 64 * 1024) throw new IOException("程序返回的识别信息过大。");
            return Files.readString(stdout, StandardCharsets.UTF_8);
        } finally {
            // Reached on a timeout or after any exception once the process has started; a process
            // that already exited is left alone, and the temp file is then deleted.
            if (process != null && process.isAlive()) {
                // 程序可能拉起子进程；识别探测结束后连同子进程一起回收，避免残留。
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            Files.deleteIfExists(stdout);
        }
    }

    private static String value(JsonObject object, String key) {
        // Absent or non-primitive values become an empty string, so comparisons with the fixed
        // product names simply fail.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
