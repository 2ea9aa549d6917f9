/*
 * Turns saved settings into the environment variables added to workbench processes, rejects
 * settings that cannot be used, and reports which runtime a chosen path holds.
 */
package cn.ixtadex.codeghost;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validated settings and the exact environment overlay used by workbench processes. */
public final class WorkbenchEnvironment {
    private WorkbenchEnvironment() {
    }

    public static Map<String, String> variables(CodeGhostSettings.Data settings) {
        Map<String, String> result = new HashMap<>();
        // One proxy value is exported for both HTTPS and HTTP, with the bypass list set alongside
        // it.
        if (!settings.proxy.isBlank()) {
            result.put("HTTPS_PROXY", settings.proxy);
            result.put("HTTP_PROXY", settings.proxy);
            result.put("NO_PROXY", settings.noProxy);
        }
        if (!settings.nodeExecutable.isBlank()) {
            Path parent = Path.of(settings.nodeExecutable).getParent();
            // The Node.js executable's folder is put ahead of the inherited PATH, so
            // /opt/node/bin/node on a Unix system gives /opt/node/bin, then a colon, then the
            // current PATH.
            result.put("PATH", parent + File.pathSeparator + System.getenv().getOrDefault("PATH", ""));
        }
        return result;
    }

    public static void validate(CodeGhostSettings.Data settings) {
        for (String path : new String[]{settings.executable, settings.nodeExecutable}) {
            if (path.isBlank()) continue;
            Path absolute = Path.of(path);
            // Each given path must be absolute, must name an existing regular file, and must not
            // end in a script extension in any letter case.
            if (!absolute.isAbsolute() || !Files.isRegularFile(absolute)
                    || path.matches("(?i).*\\.(bat|cmd|ps1|sh|js|cjs|mjs)$")) {
                throw new IllegalArgumentException("请选择已安装运行程序的绝对路径");
            }
        }
        if (!settings.proxy.isBlank()) {
            // Only http or https with a host and with no user info, query or fragment is accepted;
            // a malformed value makes URI.create throw IllegalArgumentException.
            URI uri = URI.create(settings.proxy);
            if (!Set.of("http", "https").contains(uri.getScheme())) {
                throw new IllegalArgumentException("代理地址须为 HTTP 或 HTTPS 地址");
            }
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null) {
                throw new IllegalArgumentException("代理地址须为 HTTP 或 HTTPS 地址");
            }
        }
        if (settings.noProxy.length() > 2048 || settings.noProxy.matches("(?s).*[\\r\\n].*")) {
            throw new IllegalArgumentException("代理直连地址无效");
        }
    }

    public static String probe(String requested, boolean node) throws IOException, InterruptedException {
        if (!node) return RuntimeLocator.inspect(Path.of(requested)).description();
        // Node.js is checked by running it with --version under a ten-second limit, so output such
        // as v20.11.1 is returned as Node.js v20.11.1.
        String version = RuntimeLocator.run(List.of(requested, "--version"), Duration.ofSeconds(10)).strip();
        if (!version.matches("v[0-9]+\\.[0-9]+\\.[0-9]+.*")) throw new IOException("Node.js 版本无法识别");
        return "Node.js " + version.lines().findFirst().orElse("");
    }
}
