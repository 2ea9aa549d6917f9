/*
 * Stand-in for the CodeGhost runtime (not the real product), started through stubs/codeghost, which
 * answers --help itself. "ide info" prints the product, protocol version and capabilities;
 * "ide --stdio" runs one task (Run); "ide inspect" answers workspace queries (Inspect). The
 * environment variable CODEGHOST_STANDIN_WITHOUT (comma-separated) withholds capabilities, so a
 * caller can see how an older runtime is treated.
 */
package standin.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public final class Main {
    static final String VERSION = "0.1.0-standin";
    static final List<String> RUN = List.of("scoped-approval", "stream", "agent-profiles", "attachments",
            "reasoning-control", "plan-review", "autonomous-execution", "model-route");
    static final List<String> INSPECT = List.of("inspect", "configuration", "history", "inspection-stdio");
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), false, StandardCharsets.UTF_8);

    private Main() {}

    public static void main(String[] args) throws Exception {
        String command = String.join(" ", args);
        switch (command) {
            case "ide info" -> emit(object("productId", "cn.ixtadex.codeghost", "protocolVersion", 1, "version", VERSION,
                    "capabilities", capabilities(Stream.concat(INSPECT.stream(), RUN.stream()).toList())));
            case "ide --stdio" -> new Run().main();
            case "ide inspect" -> Inspect.main();
            default -> {
                System.err.println("codeghost（CodeGhost 运行时替身）：不支持的命令 " + Arrays.toString(args) + "；用法见 codeghost --help");
                System.exit(2);
            }
        }
    }

    static JsonArray capabilities(List<String> offered) {
        List<String> without = Arrays.asList(System.getenv().getOrDefault("CODEGHOST_STANDIN_WITHOUT", "").split(","));
        JsonArray array = new JsonArray();
        offered.stream().filter(c -> !without.contains(c)).forEach(array::add);
        return array;
    }

    /** A JSON object from key/value pairs: texts, numbers, booleans or JSON elements; a null value leaves its key out. */
    static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) object.add((String) pairs[i], value instanceof JsonElement element ? element : value instanceof Boolean flag
                    ? new JsonPrimitive(flag) : value instanceof Number number ? new JsonPrimitive(number) : new JsonPrimitive(value.toString()));
        }
        return object;
    }

    /** Writes one frame a line; several threads of a run write through here. */
    static synchronized void emit(JsonObject frame) { OUT.println(frame); OUT.flush(); }
}
