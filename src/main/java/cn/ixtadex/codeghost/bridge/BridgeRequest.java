/*
 * One agent task as the panel hands it to AgentProcess: the workspace, the final prompt, the
 * session to continue, the permission mode with its session grants, the model route, the agent
 * profile, the reasoning setting and pasted attachments. frame validates all of it against the
 * limits the panel uses and builds the request frame the runtime reads after the handshake; it is
 * pure, so it can be called to check a prompt and again to send it.
 */
package cn.ixtadex.codeghost.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** 发送给运行时的单次任务请求。 */
public record BridgeRequest(Path workspace, String prompt, String sessionId, boolean writeAccess,
                            String permissionMode, List<String> sessionGrants, String model,
                            String agentProfileId, String reasoning, List<String> attachmentPaths,
                            String providerId, String routeRevision, Map<String, String> attachmentPreviews) {
    private static final String ID = "[A-Za-z0-9_-]{1,256}";
    private static final Set<String> MODES = Set.of("read-only", "confirm-changes", "safe", "ask-all", "plan", "fullauto");
    private static final Set<String> GRANTS = Set.of("write_file", "replace_text", "create_dir");
    private static final List<String> REASONING = List.of("", "inherit", "off", "on", "低", "中", "高", "超高", "最高", "极限");

    public String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Throws IllegalArgumentException with a message for the user when the request cannot be
     * sent: a bad request or session id, a relative workspace, a blank prompt, an unknown mode or
     * grant, a route or reasoning value outside what the
     * panel offers, more than 12 attachments or a frame larger than one protocol frame.
     */
    public JsonObject frame(String requestId) {
        if (requestId == null || !requestId.matches(ID)) throw new IllegalArgumentException("任务身份无效，未发送");
        if (workspace == null || !workspace.isAbsolute()) throw new IllegalArgumentException("请先打开本地项目");
        if (prompt == null || prompt.isBlank()) throw new IllegalArgumentException("请输入任务");
        if (sessionId == null || !sessionId.isEmpty() && !sessionId.matches(ID)) throw new IllegalArgumentException("会话身份无效，请新建会话");
        if (!MODES.contains(permissionMode)) throw new IllegalArgumentException("权限策略无效，请在设置中重新选择");
        if (sessionGrants == null || !GRANTS.containsAll(sessionGrants)) throw new IllegalArgumentException("会话授权范围无效");
        if (model == null || model.length() > 256 || providerId == null || !providerId.isEmpty() && !providerId.matches(ID)
                || routeRevision == null || routeRevision.length() > 80) throw new IllegalArgumentException("请选择供应商中的模型");
        if (agentProfileId == null || !agentProfileId.isEmpty() && !agentProfileId.matches(ID)) throw new IllegalArgumentException("Agent 配置无效，请重新选择");
        if (!REASONING.contains(reasoning)) throw new IllegalArgumentException("思考设置无效，请重新选择");
        if (attachmentPaths == null || attachmentPaths.size() > 12 || attachmentPaths.stream().anyMatch(path -> path == null || !Path.of(path).isAbsolute()))
            throw new IllegalArgumentException("附件最多 12 个");
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "request");
        frame.addProperty("protocolVersion", 1);
        frame.addProperty("requestId", requestId);
        frame.addProperty("workspace", workspace.normalize().toString());
        frame.addProperty("prompt", prompt);
        if (!sessionId.isEmpty()) frame.addProperty("sessionId", sessionId);
        frame.addProperty("writeAccess", writeAccess);
        frame.addProperty("permissionMode", permissionMode);
        JsonArray grants = new JsonArray();
        sessionGrants.forEach(grants::add);
        frame.add("sessionGrants", grants);
        if (!model.isEmpty()) frame.addProperty("model", model);
        if (!providerId.isEmpty()) frame.addProperty("providerId", providerId);
        if (!routeRevision.isEmpty()) frame.addProperty("routeRevision", routeRevision);
        if (!agentProfileId.isEmpty()) frame.addProperty("agentProfileId", agentProfileId);
        if (!reasoning.isEmpty()) frame.addProperty("reasoning", reasoning);
        JsonArray attachments = new JsonArray();
        for (String path : attachmentPaths) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("path", path);
            String preview = attachmentPreviews == null ? null : attachmentPreviews.get(path);
            if (preview != null) attachment.addProperty("preview", preview);
            attachments.add(attachment);
        }
        frame.add("attachments", attachments);
        if (frame.toString().getBytes(StandardCharsets.UTF_8).length > BridgeProtocol.MAX_FRAME_CHARS)
            throw new IllegalArgumentException("任务内容过大，请减少引用或附件");
        return frame;
    }
}
