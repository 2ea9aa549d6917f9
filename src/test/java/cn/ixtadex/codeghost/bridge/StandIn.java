/*
 * Test helper: drives the CodeGhost runtime stand-in (stubs/codeghost, built into target/classes)
 * through the plug-in's own AgentProcess and WorkspaceQuery, collecting a run's events and its Exit.
 */
package cn.ixtadex.codeghost.bridge;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    /** The repository: target/test-classes is two levels below it. */
    public static final Path REPO;
    public static final Path EXE;
    static {
        try { REPO = Path.of(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent(); }
        catch (URISyntaxException e) { throw new IllegalStateException(e); }
        EXE = REPO.resolve("stubs/codeghost");
    }

    private StandIn() {}

    public static BridgeRequest request(Path workspace, String prompt, String sessionId, String mode, List<String> grants) {
        return new BridgeRequest(workspace, prompt, sessionId, !mode.equals("read-only"), mode, grants, "", "", "", List.of(), "", "", Map.of());
    }

    /** Runs a query per process, or through the connection when it is enabled. */
    public static WorkspaceQuery.Reply query(JsonObject request, InspectionConnection connection) throws Exception {
        var reply = new CompletableFuture<WorkspaceQuery.Reply>();
        new WorkspaceQuery(List.of(EXE.toString(), "ide", "inspect"), request, Duration.ofSeconds(30), reply::complete, connection).start();
        return reply.get(40, TimeUnit.SECONDS);
    }

    /** One AgentProcess on the stand-in; every event is kept in order. */
    public static final class Run implements AutoCloseable {
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();
        private final BlockingQueue<JsonObject> pending = new LinkedBlockingQueue<>();
        private final CompletableFuture<AgentProcess.Exit> exit = new CompletableFuture<>();
        public final AgentProcess process;

        public Run(BridgeRequest request) { this(request, Duration.ofSeconds(90), Map.of()); }

        public Run(BridgeRequest request, Duration idle, Map<String, String> environment) {
            process = new AgentProcess(new BridgeConfig(List.of(EXE.toString(), "ide", "--stdio"), Duration.ofSeconds(30),
                    idle, Duration.ofMinutes(2), environment), request, event -> { events.add(event); pending.add(event); }, exit::complete);
            process.start();
        }

        /** The next event whose type or notice kind is the given one; earlier others are skipped. */
        public JsonObject next(String typeOrKind) throws InterruptedException {
            while (true) {
                JsonObject event = pending.poll(30, TimeUnit.SECONDS);
                assertNotNull(event, "no " + typeOrKind + " event; seen " + events);
                if (typeOrKind.equals(BridgeProtocol.text(event, "type")) || typeOrKind.equals(BridgeProtocol.text(event, "kind"))) return event;
            }
        }

        public List<JsonObject> all(String typeOrKind) {
            return events.stream().filter(e -> typeOrKind.equals(BridgeProtocol.text(e, "type")) || typeOrKind.equals(BridgeProtocol.text(e, "kind"))).toList();
        }

        public AgentProcess.Exit exit() throws Exception { return exit.get(40, TimeUnit.SECONDS); }

        public boolean ended() { return exit.isDone(); }

        @Override public void close() { process.close(); }
    }
}
