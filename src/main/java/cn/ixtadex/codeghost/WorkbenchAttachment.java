/*
 * Stores pasted images and text as files in one directory that belongs to a single panel, either a
 * fresh temporary directory or a named subdirectory of a cache root that may already hold files
 * from earlier use. capture validates each paste, writes it and adds its size to a running total,
 * and owns checks that a path names one of those files. retain deletes every file outside a kept
 * set and close deletes everything, and both stop when a symbolic link or a non-regular entry
 * appears.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Stream;

/** Owning temporary directory for attachments pasted into one workbench panel. */
public final class WorkbenchAttachment implements AutoCloseable {
    private final Path directory;
    /**
     * Bytes counted against the 128 MiB panel cap: the files found at construction plus every
     * capture.
     */
    private long retainedBytes;

    public WorkbenchAttachment() throws IOException {
        directory = Files.createTempDirectory("codeghost-ide-attachment-");
    }

    public WorkbenchAttachment(Path cacheRoot, String identity) throws IOException {
        if (!identity.matches("[A-Za-z0-9-]{1,80}")) throw new IOException("面板身份无效");
        Files.createDirectories(cacheRoot);
        directory = cacheRoot.resolve(identity);
        Files.createDirectories(directory);
        // After creation the directory must not be a link, and its real location must sit directly
        // under the real cache root, so an identity cannot lead elsewhere.
        if (Files.isSymbolicLink(directory)
                || !directory.toRealPath().getParent().equals(cacheRoot.toRealPath())) {
            throw new IOException("附件缓存目录身份无效");
        }
        // Only the first 1,000 entries are counted, and of those only regular files, without
        // following links.
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.limit(1_000).toList()) {
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    retainedBytes += Files.size(file);
                }
            }
        }
    }

    public boolean owns(String path) {
        try {
            // A path is owned only when its normalized parent is this directory, it is a regular
            // file itself, and its resolved real parent is still this directory; any failure,
            // including a malformed path, yields false.
            Path candidate = Path.of(path).toAbsolutePath().normalize();
            return candidate.getParent().equals(directory.toAbsolutePath().normalize())
                    && Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                    && candidate.toRealPath().getParent().equals(directory.toRealPath());
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    public void retain(Set<String> paths) throws IOException {
        if (Files.isSymbolicLink(directory)) throw new IOException("附件目录身份变化");
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.toList()) {
                // Names are compared as strings, so kept paths must be given in the same form that
                // capture returned.
                if (!paths.contains(file.toString())) {
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("附件文件身份变化");
                    Files.delete(file);
                }
            }
        }
        // A directory left empty is removed as well.
        try (Stream<Path> files = Files.list(directory)) {
            if (files.findAny().isEmpty()) Files.delete(directory);
        }
    }

    public JsonObject capture(JsonObject request) throws IOException {
        String mime = request.get("mime").getAsString();
        boolean text = "text".equals(request.get("kind").getAsString());
        if (!text && !Set.of("image/png", "image/jpeg", "image/gif", "image/webp").contains(mime)) {
            throw new IllegalArgumentException("请粘贴 PNG、JPEG、GIF 或 WebP 图片");
        }
        String base64 = request.get("content").getAsString();
        // Checked before decoding: 14,000,000 Base64 characters decode to at most 10,500,000
        // bytes, just over the 10 MiB limit that is checked afterwards.
        if (base64.length() > 14_000_000) throw new IllegalArgumentException("图片不能超过 10 MiB");
        // Text content is stored as its UTF-8 bytes, while image content must be valid Base64 or
        // decode throws IllegalArgumentException.
        byte[] bytes = text
                ? base64.getBytes(StandardCharsets.UTF_8)
                : Base64.getDecoder().decode(base64);
        if (text && bytes.length > 2_097_152) {
            throw new IllegalArgumentException("文本附件不能超过 2 MiB");
        }
        if (bytes.length > 10_485_760 || bytes.length == 0) throw new IllegalArgumentException("图片大小无效");
        if (retainedBytes + bytes.length > 128L * 1024 * 1024) {
            throw new IllegalArgumentException("当前面板附件已达容量上限，请新开会话面板");
        }
        // Images take their extension from the MIME subtype, so image/webp becomes a .webp file;
        // text always becomes .txt.
        String extension = text ? "txt" : mime.substring(mime.indexOf('/') + 1);
        // retain may have removed the emptied directory, so it is created again.
        Files.createDirectories(directory);
        Path file = Files.createTempFile(directory, "image-", "." + extension);
        Files.write(file, bytes);
        retainedBytes += bytes.length;
        JsonObject result = new JsonObject();
        // Slashes, backslashes and line breaks in a supplied name become underscores, and the
        // result is cut to 180 characters.
        String name = request.has("name")
                ? request.get("name").getAsString().replaceAll("[\\\\/\\r\\n]", "_")
                : "粘贴图片." + extension;
        result.addProperty("path", file.toString());
        result.addProperty("name", name.substring(0, Math.min(180, name.length())));
        result.addProperty("mime", mime);
        result.addProperty("content", base64);
        result.addProperty("kind", text ? "text" : "image");
        result.addProperty("size", bytes.length);
        String preview = request.has("preview") ? request.get("preview").getAsString() : "";
        // A preview is passed on only for images, and only when it is a JPEG data URL shorter than
        // 24,000 characters.
        if (!text && preview.length() < 24_000
                && preview.matches("data:image/jpeg;base64,[A-Za-z0-9+/]+={0,2}")) {
            result.addProperty("preview", preview);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (Files.isSymbolicLink(directory)) throw new IOException("附件目录身份变化");
        // A directory that retain already removed leaves nothing to delete.
        if (Files.notExists(directory)) return;
        try (Stream<Path> files = Files.list(directory)) {
            // Every entry must be a regular file; any other entry stops the cleanup before the
            // directory itself is deleted.
            for (Path file : files.toList()) {
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("附件文件身份变化");
                }
                Files.delete(file);
            }
        }
        Files.delete(directory);
    }
}
