/*
 * Owns one child process and every descendant it has been seen to start. capture records the live
 * descendants, so that a grandchild whose parent has already exited is still known; stop ends the
 * process and all recorded descendants, politely first and forcibly after a short grace period.
 */
package cn.ixtadex.codeghost.bridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** 子进程及其后代进程树的所有者。 */
public final class OwnedProcess {
    private final Process process;
    /** Keyed by pid; guarded by this, since the watchdog and worker threads both call in. */
    private final Map<Long, ProcessHandle> seen = new LinkedHashMap<>();
    private boolean stopped;

    public OwnedProcess(Process process) {
        this.process = process;
    }

    public synchronized void capture() {
        if (stopped) return;
        process.descendants().forEach(handle -> seen.putIfAbsent(handle.pid(), handle));
    }

    /** Safe to call from several threads and more than once; only the first call does the work. */
    public void stop() {
        List<ProcessHandle> tree;
        synchronized (this) {
            if (stopped) return;
            capture();
            stopped = true;
            tree = List.copyOf(seen.values());
        }
        process.destroy();
        tree.forEach(ProcessHandle::destroy);
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
        tree.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
    }
}
