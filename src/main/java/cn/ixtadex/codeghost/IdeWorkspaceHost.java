/*
 * Carries out file operations on behalf of the bridge inside the IDE: it opens project files,
 * shows diffs and exports conversations as Markdown. Every path taken from a request first goes
 * through projectPath. That method confines a relative path to the real project base directory,
 * excludes the top-level .codeghost directory and rejects links that resolve outside the project.
 * Failures are reported as IOException with a user-facing message, and a user cancelling a dialog
 * is reported the same way.
 */
package cn.ixtadex.codeghost;

import cn.ixtadex.codeghost.bridge.BridgeProtocol;

import com.google.gson.JsonObject;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** IDE-privileged workspace operations. */
public final class IdeWorkspaceHost {
    private IdeWorkspaceHost() {}

    /**
     * Rejects blank or over-4,096-character input and projects without a base path before any
     * resolution.
     */
    public static Path projectPath(Project project, String requested) throws IOException {
        if (project.getBasePath() == null || requested.isBlank() || requested.length() > 4_096) {
            throw new IOException("文件路径无效");
        }
        // Uses the real path of the base so that the later startsWith checks compare resolved
        // paths.
        Path base = Path.of(project.getBasePath()).toRealPath();
        Path candidate = base.resolve(requested).normalize();
        // Normalization catches escapes like "../x", and checking the first relative segment
        // rejects "src/../.codeghost/a" because it normalizes into .codeghost.
        if (!candidate.startsWith(base) || Path.of(requested).isAbsolute()
            || base.relativize(candidate).toString().replace('\\', '/').split("/")[0].equals(".codeghost")
        ) {
            throw new IOException("文件不属于当前项目");
        }
        // A path that exists must also resolve inside the base, which rejects symlinks that point
        // elsewhere; a path that doesn't exist yet is returned unresolved.
        if (Files.exists(candidate) && !candidate.toRealPath().startsWith(base)) {
            throw new IOException("文件链接已指向项目外部");
        }
        return candidate;
    }

    public static void openFile(Project project, String requested, int line) throws IOException {
        Path path = projectPath(project, requested);
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
        if (file == null || file.isDirectory()) throw new IOException("文件不存在或已删除");
        // Converts the 1-based line to the descriptor's 0-based line, clamping 0 or negative
        // values to the first line.
        new OpenFileDescriptor(project, file, Math.max(0, line - 1), 0).navigate(true);
    }

    public static void showDiff(Project project, JsonObject data) throws IOException {
        String path = BridgeProtocol.text(data, "path");
        // Called only for its exceptions, so a path outside the project stops the request before
        // any diff is shown.
        projectPath(project, path);
        if ("unavailable".equals(BridgeProtocol.text(data, "status"))) {
            throw new IOException("此文件无法完整比较");
        }
        DiffContentFactory factory = DiffContentFactory.getInstance();
        FileType type = FileTypeManager.getInstance().getFileTypeByFileName(path);
        // A missing or JSON-null side becomes empty text, so added or deleted files still diff
        // against an empty side.
        String before = data.has("before") && !data.get("before").isJsonNull()
            ? data.get("before").getAsString() : "";
        String after = data.has("after") && !data.get("after").isJsonNull()
            ? data.get("after").getAsString() : "";
        DiffManager.getInstance().showDiff(project, new SimpleDiffRequest(path,
            factory.create(project, before, type), factory.create(project, after, type), "修改前", "当前文件"));
    }

    public static void export(Project project, String title, String markdown) throws IOException {
        // The limit is on UTF-8 bytes, not characters.
        if (markdown.getBytes(StandardCharsets.UTF_8).length > 350_000) {
            throw new IOException("导出内容过大，请从桌面版导出");
        }
        // Replaces control characters and characters reserved in file names, so "a/b:c" becomes
        // "a_b_c".
        String safeTitle = title.replaceAll("[\\x00-\\x1f<>:\"/\\\\|?*]", "_").strip();
        if (safeTitle.isEmpty()) safeTitle = "CodeGhost会话";
        String name = safeTitle.substring(0, Math.min(80, safeTitle.length())) + ".md";
        FileSaverDescriptor descriptor = new FileSaverDescriptor("导出会话", "保存为 Markdown", "md");
        VirtualFileWrapper target = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project)
            .save(project.getBasePath() == null ? null : Path.of(project.getBasePath()), name);
        if (target == null) throw new IOException("已取消导出");
        Path path = target.getFile().toPath();
        // Overwriting an existing file needs explicit confirmation; declining is treated as a
        // cancel.
        if (Files.exists(path) && Messages.showYesNoDialog(project,
            "文件已存在，是否覆盖？", "导出会话", Messages.getQuestionIcon()) != Messages.YES) {
            throw new IOException("已取消导出");
        }
        Files.writeString(path, markdown, StandardCharsets.UTF_8);
    }
}
