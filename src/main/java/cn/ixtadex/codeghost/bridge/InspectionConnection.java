/*
 * A long-lived "ide inspect" process that answers one workspace query a line, for runtimes that
 * offer inspection over stdio. query starts the process on first use, and again after it died or
 * when the command changed, writes the request as one line and returns the one line it answers.
 * Queries run one at a time; a caller waiting for its turn gives up once its query has finished.
 * cancel stops the process when the given query is the one in flight, and close stops it for good.
 */
package cn.ixtadex.codeghost.bridge;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/** 常驻本地查询进程，一次一个查询。 */
public final class InspectionConnection implements AutoCloseable {
    private final ReentrantLock turn = new ReentrantLock(true);
    private volatile boolean enabled;
    private List<String> command;
    private Process process;
    private volatile OwnedProcess owned;
    private BufferedReader reader;
    private volatile Object inFlight;

    /** Turning the connection off also stops the process it holds. */
    public void configure(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) close();
    }

    public boolean enabled() {
        return enabled;
    }

    public JsonObject query(List<String> command, JsonObject request, Object owner, BooleanSupplier finished)
            throws IOException, InterruptedException {
        while (!turn.tryLock(100, TimeUnit.MILLISECONDS)) {
            if (finished.getAsBoolean()) throw new IOException("本地读取已结束");
        }
        try {
            if (finished.getAsBoolean()) throw new IOException("本地读取已结束");
            Process current;
            BufferedReader input;
            synchronized (this) {
                if (process == null || !process.isAlive() || !command.equals(this.command)) {
                    stopProcess();
                    process = new ProcessBuilder(command)
                            .directory(Path.of(BridgeProtocol.text(request, "workspace")).toFile())
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    owned = new OwnedProcess(process);
                    this.command = List.copyOf(command);
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                }
                inFlight = owner;
                current = process;
                input = reader;
            }
            OutputStream output = current.getOutputStream();
            output.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            String line = BridgeProtocol.readFrame(input);
            if (line == null) throw new IOException("本地查询程序已退出");
            return BridgeProtocol.parse(line);
        } finally {
            inFlight = null;
            turn.unlock();
        }
    }

    public void capture() {
        OwnedProcess current = owned;
        if (current != null) current.capture();
    }

    /** Only the query in flight can stop the process; a query still waiting for its turn cannot. */
    public void cancel(Object owner) {
        if (owner != null && owner == inFlight) stopProcess();
    }

    @Override
    public void close() {
        stopProcess();
    }

    private void stopProcess() {
        OwnedProcess current;
        synchronized (this) {
            current = owned;
            owned = null;
            process = null;
            reader = null;
            command = null;
        }
        if (current != null) current.stop();
    }
}
