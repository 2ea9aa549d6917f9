/*
 * Holds the launch argv, the startup, idle and total time limits and extra environment variables
 * for one runtime. The compact constructor stores immutable copies and rejects an empty command or
 * any zero or negative duration.
 */
package cn.ixtadex.codeghost.bridge;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** 显式执行 argv 与运行期限集合。 */
public record BridgeConfig(List<String> command, Duration startup,
                           Duration idle, Duration total, Map<String, String> environment) {
    /**
     * Without an environment argument, no extra variables are added.
     */
    public BridgeConfig(List<String> command, Duration startup, Duration idle, Duration total) {
        this(command, startup, idle, total, Map.of());
    }

    public BridgeConfig {
        List<String> copied = List.copyOf(command);
        Map<String, String> environmentCopy = Map.copyOf(environment);
        if (copied.isEmpty() || startup.isNegative() || startup.isZero()
                || idle.isNegative() || idle.isZero() || total.isNegative() || total.isZero()) {
            throw new IllegalArgumentException("运行时或超时配置无效");
        }
        command = copied;
        environment = environmentCopy;
    }

}
